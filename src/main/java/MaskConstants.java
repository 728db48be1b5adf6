/**
 * Hue and saturation constants in fixed point with 8 fraction bits; for example, 60 << 8 = 15360.
 */
interface MaskConstants
{
	int HUE_60_FIXED = 15360;
	int HUE_120_FIXED = 30720;
	int HUE_240_FIXED = 240 << 8;
	int SATURATION_MAX_FIXED = 255 << 8;
	int HUE_360_FIXED = 360 << 8;
}
