interface BufferConstants {
  int smallBufferSize = 512;

  int largeBufferSize = LevelData.tileBufferSize;
}
