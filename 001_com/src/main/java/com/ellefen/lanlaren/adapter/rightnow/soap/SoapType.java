package com.ellefen.lanlaren.adapter.rightnow.soap;

/**
 * A SOAP type named by namespace and type name (implemented by QualifiedTypeName).
 */
public interface SoapType {
	String getNamespace();

	String getTypeName();
}
