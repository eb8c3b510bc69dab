package com.ralvetix.FLM;

public class AudioTrackRenderer {
  public void start(double latency, int framesPerPeriod, int numPeriods) {}

  public void stop() {}
}
