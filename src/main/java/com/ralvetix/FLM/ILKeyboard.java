package com.ralvetix.FLM;

public class ILKeyboard {
  public ILKeyboard(MainActivity activity) {}

  public void showKeyboardAlert(String show, String hide, String regExp, String invalidAlert) {}
}
