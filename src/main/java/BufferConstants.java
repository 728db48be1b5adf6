/**
 * Holds a nudge step size and reuses the side probe distance from LevelData.
 */
interface BufferConstants {
  int NUDGE_STEP = 512;

  int SIDE_PROBE_DISTANCE = LevelData.SIDE_PROBE_DISTANCE;
}
