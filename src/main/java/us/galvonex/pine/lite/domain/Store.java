/*
 * Holds one store's connection settings and its sync state, and is serialized both for storage and
 * for cloning. clone runs the object through serialization, so the copy shares no report or zone
 * with the original, and readObject fills in the default zone when the stream has none. Changing
 * the zone to a different ID clears the two sync timestamps.
 */
package us.galvonex.pine.lite.domain;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Equality, hashing and ordering all skip lastSaveQueryBank, queryBankId and report, so stores
 * with the same host, credentials, ssl flag and zone match whatever their sync state. Keep the
 * three exclusion lists identical; ordering also skips the zone, which is not Comparable, and
 * compares its ID last.
 */
public class Store implements Serializable, Cloneable, Comparable<Store> {

	private static final long serialVersionUID = -6558508827619280841L;

	private String host = null;
	private String username = null;
	private String password = null;
	private boolean ssl = false;
	private TimeZone timeZone = null;
	private Integer queryBankId = null;
	private Date lastSaveQueryBank = null;
	private StoreReport report = new StoreReport();

	/**
	 * Starts with the JVM default zone so compareTo and setTimeZone can call getID on a new store.
	 */
	public Store() {
		this.timeZone = TimeZone.getDefault();
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {

		in.defaultReadObject();
		// A stream holding a null zone gets the default zone here, which keeps the zone non-null
		// as compareTo needs.
		if (this.timeZone == null) {
			this.timeZone = TimeZone.getDefault();
		}

	}

	public Object clone() {
		return SerializationUtils.clone(this);
	}

	public boolean equals(Object o) {
		return EqualsBuilder.reflectionEquals(this, o, new String[] {
				"lastSaveQueryBank", "queryBankId", "report" });
	}

	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this, new String[] {
				"lastSaveQueryBank", "queryBankId", "report" });
	}

	public int compareTo(Store another) {
		// Host, username, password and ssl decide first; the zone ID is compared as a string only
		// when they tie, so zones "GMT" and "UTC" order GMT first.
		return new CompareToBuilder().appendSuper(CompareToBuilder.reflectionCompare(this, another, new String[] {
				"lastSaveQueryBank", "queryBankId", "report", "timeZone" }))
				.append(getTimeZone().getID(), another.getTimeZone().getID()).toComparison();
	}

	public String getHost() {
		return this.host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUsername() {
		return this.username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return this.password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSsl() {
		return this.ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public Integer getQueryBankId() {
		return this.queryBankId;
	}

	public void setQueryBankId(Integer queryBankId) {
		this.queryBankId = queryBankId;
	}

	public Date getLastSaveQueryBank() {
		return this.lastSaveQueryBank;
	}

	public void setLastSaveQueryBank(Date lastSaveQueryBank) {
		this.lastSaveQueryBank = lastSaveQueryBank;
	}

	public StoreReport getReport() {
		return this.report;
	}

	public void setReport(StoreReport report) {
		this.report = report;
	}

	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		// A reset happens only when an existing zone has a different ID, so setting the same ID
		// leaves the sync state alone; a null argument throws NullPointerException when a zone is
		// already set.
		if ((this.timeZone != null)
				&& (!this.timeZone.getID().equals(timeZone.getID()))) {
			// Only the two timestamps are cleared here; queryBankId is kept.
			getReport().setLastUpdate(null);
            setLastSaveQueryBank(null);
		}
		this.timeZone = timeZone;
	}
}
