package com.bravara.dvblink_common;

/** Receives the outcome of a data provider request: one call of either method per request. */
public interface IDataProvider {
	void DataProcessing(String command, Object result_data);

	void ErrorProcessing(String command, StatusCode error);
}
