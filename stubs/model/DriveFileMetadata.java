// Replacement for the Drive client's file resource: a JSON record of the fields the code sets and reads.
package model;

import java.util.List;

import json.JsonRecord;

public class DriveFileMetadata extends JsonRecord {
  public String getId() { return (String) get("id"); }
  public String getName() { return (String) get("name"); }
  public String getMimeType() { return (String) get("mimeType"); }
  @SuppressWarnings("unchecked")
  public List<String> getParents() { return (List<String>) get("parents"); }
  public Boolean getTrashed() { return (Boolean) get("trashed"); }

  public DriveFileMetadata setParents(List<String> parents) { return with("parents", parents); }
  public DriveFileMetadata setMimeType(String mimeType) { return with("mimeType", mimeType); }
  public DriveFileMetadata setName(String name) { return with("name", name); }
  public DriveFileMetadata setTrashed(Boolean trashed) { return with("trashed", trashed); }

  private DriveFileMetadata with(String key, Object value) {
    put(key, value);
    return this;
  }
}
