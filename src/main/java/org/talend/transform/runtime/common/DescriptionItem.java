/*
 * Describes one diagnostic or validation item: a name, a description object, a numeric reason with
 * its name, a priority, and the labels and paths of its container and element. Reason codes at or
 * below REASON_LAST_PUBLIC (100) are kept apart from the higher ones, which cover node, exception,
 * text and value reasons. getElementId has a default that returns null, so implementers need not
 * supply it.
 */
package org.talend.transform.runtime.common;

public interface DescriptionItem {
  
  public static final int REASON_NONE = 0;
  public static final int REASON_VALIDATION_DESC = 1;
  public static final int REASON_EDI_ELEMENT_REFERENCE = 20;
  public static final int REASON_EDI_ELEMENT_POSITION= 21;
  public static final int REASON_EDI_ELEMENT_TYPE = 22;
  public static final int REASON_EDI_ELEMENT_POSITION_COMPOSITE= 23;
  public static final int REASON_EDI_ELEMENT_POSITION_REPEAT= 24;
  public static final int REASON_LAST_PUBLIC = 100;
  
  public static final int REASON_ENCLOSING_ELEM = 101;
  public static final int REASON_NODE = 102;
  public static final int REASON_REF_HANDLE = 103;
  public static final int REASON_REFED_ELEM = 104;
  public static final int REASON_SOURCE_ELEM = 105;
  public static final int REASON_NEW_MAP_ELEM = 106;
  public static final int REASON_REMOTE_NODE = 107;
  public static final int REASON_LOCAL_NODE = 108;
  public static final int REASON_ROW_ELEM = 109;
  public static final int REASON_EXCEPTION = 200;
  public static final int REASON_TEXT = 201 ;
  public static final int REASON_VALUE = 202 ;
  public static final int REASON_GENERATED_CODE_TEXT = 203 ;
  
  /**
   * REASON_NODE_START and REASON_NODE_END bound the range 101 to 109 inclusive, so a range test on
   * them takes in every node-related reason from REASON_ENCLOSING_ELEM to REASON_ROW_ELEM.
   */
  public static final int REASON_NODE_START = REASON_ENCLOSING_ELEM;
  public static final int REASON_NODE_END = REASON_ROW_ELEM; 


  public static final boolean FOR_EXPORT = true;
  public String getName();

  public Object getDescription();
  public int getReason();
  public String getReasonName();
  public int getPriority();
  public boolean writeNodeReason(StringBuffer sb);
  public String getContainerLabel();
  public String getContainerPath();
  public String getElementLabel();
  public String getElementPath();
  public default String getElementId() {
    return null;
  }

}
