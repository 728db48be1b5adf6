interface MaskConstants
{
	int bankOffset0 = 15360;
	int bankOffset1 = 30720;
	int bankShiftHigh = 240 << 8;
	int bankMaskHigh = 255 << 8;
	int bankLimitHigh = 360 << 8;
}
