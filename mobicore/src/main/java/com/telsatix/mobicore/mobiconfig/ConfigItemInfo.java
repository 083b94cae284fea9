/*
 * Formats that decide how printConfigValue shows a config item.
 */
package com.telsatix.mobicore.mobiconfig;

enum ConfigItemInfo
{
	CII_UNSTRUCTURED,
	CII_UINT32,
	CII_UINT16,
	CII_STRING, 
	CII_VERSION;
}
