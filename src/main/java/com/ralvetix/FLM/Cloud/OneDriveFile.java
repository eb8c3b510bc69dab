package com.ralvetix.FLM.Cloud;

import com.microsoft.graph.models.extensions.DriveItem;

public class OneDriveFile {
  public OneDriveFile(DriveItem item) {}

  public OneDriveFile(DriveItem item, String appRootName) {}
}
