package us.galvonex.pine.lite.domain;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The last sales report loaded for a Store: its figures by column name, when it was loaded, and
 * whether that load failed, with the two status lines shown for it.
 */
public class StoreReport implements Serializable {

	private static final long serialVersionUID = 4410945361820317753L;

	private Date lastUpdate = null;
	private HashMap<String, String> data = new HashMap<String, String>();
	private boolean failed = false;
	private String firstStatus = null;
	private String secondStatus = null;

	public Date getLastUpdate() {
		return this.lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public Map<String, String> getData() {
		return this.data;
	}

	public boolean hasFailed() {
		return this.failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}

	public String getFirstStatus() {
		return this.firstStatus;
	}

	public void setFirstStatus(String firstStatus) {
		this.firstStatus = firstStatus;
	}

	public String getSecondStatus() {
		return this.secondStatus;
	}

	public void setSecondStatus(String secondStatus) {
		this.secondStatus = secondStatus;
	}
}
