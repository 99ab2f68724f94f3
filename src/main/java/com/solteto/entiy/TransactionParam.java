/*
 * Holds one key/value pair that TransactionCore joins into signed query strings.
 */
package com.solteto.entiy;

/**
 * token验证字段
 * 
 */
public class TransactionParam {
	public String Key = null;
	public String Value = null;

	public TransactionParam(String k, String v) {
		this.Key = k;
		this.Value = v;
	}
}
