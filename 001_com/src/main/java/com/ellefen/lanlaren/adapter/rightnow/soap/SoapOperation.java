/*
 * Lists the service operations the client can call, each with its request name, a numeric code
 * equal to its declared position, and the name of the response element that answers it.
 */
package com.ellefen.lanlaren.adapter.rightnow.soap;

public enum SoapOperation
{
  QUERYCSV("QueryCSV", 0, "QueryCSVResponse"),  QUERYOBJECTS("QueryObjects", 1, "QueryObjectsResponse"),  GETMETADATA("GetMetaData", 2, "GetMetaDataResponse"),  CREATE("Create", 3, "CreateResponse"), 
  DESTROY("Destroy", 4, "DestroyResponse"),  UPDATE("Update", 5, "UpdateResponse"),  GETMETADATALASTCHANGETIME("GetMetaDataLastChangeTime", 6, "GetMetaDataLastChangeTimeResponse"),  GETFILEDATA("GetFileData", 7, "GetFileDataResponse"),  GETMETADATAFORCLASS("GetMetaDataForClass", 8, "GetMetaDataForClassResponse"),  RUNANALYTICSREPORT("RunAnalyticsReport", 9, "RunAnalyticsReportResponse"), 
  GETVALUESFORNAMEDIDHIERARCHY("GetValuesForNamedIDHierarchy", 10, "GetValuesForNamedIDHierarchyResponse"),  GETVALUESFORNAMEDID("GetValuesForNamedID", 11, "GetValuesForNamedIDResponse");
  
  private static String revision = "$Revision: #2 $";
  private final String operationName;
  private final int code;
  private final String responseName;
  

  private SoapOperation(String op, int code, String response) { this.operationName = op;this.code = code;this.responseName = response; }
  
   /**
    * Returns the request name rather than the constant name, so CREATE prints as Create.
    */
   @Override
   public String toString()
  {
    return this.operationName;
  }
  
   public int getCode()
  {
    return this.code;
  }
  
   /**
    * For example, DESTROY gives DestroyResponse, the end tag ObjectBatchWriter requires after a
    * destroy call.
    */
   public String getResponseName()
  {
    return this.responseName;
  }
}
