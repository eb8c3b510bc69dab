package com.ralvetix.FLM;

import android.content.Context;

public class AudioDeviceManager {
  public AudioDeviceManager(Context context) {}
}
