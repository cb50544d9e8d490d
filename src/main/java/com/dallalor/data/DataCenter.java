package com.dallalor.data;

/**
 * 
 * @className: DataCenter.java
 * @packageName: com.dallalor.data
 * 
 */
public class DataCenter {

}
