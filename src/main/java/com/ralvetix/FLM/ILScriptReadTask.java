package com.ralvetix.FLM;

import android.os.AsyncTask;

public class ILScriptReadTask extends AsyncTask<String, Void, String> {
  public String key;
  public int pageIndex;
  public String data;
  public MainActivity activity;

  public ILScriptReadTask(MainActivity activity) {}

  @Override
  protected String doInBackground(String... params) { return ""; }
}
