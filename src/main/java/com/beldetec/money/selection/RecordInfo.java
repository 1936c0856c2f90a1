/*
 * Holds one list row's values; the full constructor stores several parameters under other field
 * names: deleted in hidden, isFolder in locked, children in sortOrder, open in enabled, fullpath
 * in code, uuid in comment. Only id is final, so the short constructors fix it and leave other
 * fields at their defaults.
 */
package com.beldetec.money.selection;

/**
 * POJO holding the columns of one list record
 */
public class RecordInfo
{

  public final long id;  
  public int level;
  public String name;
  
  public int position;
  
  public long parentId;
  
  public RecordInfo(){
    this.id=0;
  }
  
  public RecordInfo(long id, int level, String name, boolean deleted, boolean isFolder, int children, boolean open, String fullpath, int position, long parentId, String uuid)
  {
    // Delegates with description and icon both null.
    this(id, level, name, deleted, isFolder, children, open, null, fullpath, null, position, parentId, uuid);
  }
  
  public RecordInfo(long id,int level, String name, boolean deleted, boolean isFolder, int children, boolean open, String description, String fullpath, String icon, int position, long parentId, String uuid)
  {
    this.id = id;
    this.level = level;
    this.name = name;
    this.hidden = deleted;
    this.locked = isFolder;
    this.sortOrder = children;
    this.enabled = open;
    this.description = description;
    this.code = fullpath;
    this.iconName = icon;
    this.position = position;
    this.parentId = parentId;
    this.comment = uuid;
  }
  
  public String comment;
  public String description;
  public String code;
  public int sortOrder;  
  
  public boolean hidden = false;
  public boolean locked = false;
  public boolean enabled = true;

  public String iconName;

  
  public RecordInfo(long id, String name)
  {
    this.id=id;
    this.name = name;
    
  }
}
