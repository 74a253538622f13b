/*
 * Plain mutable record of one ad provider's revenue on one date, with its request count, a
 * completeness flag and a last access time; AdsRevenueDao copies it to and from the ADS_REVENUE
 * table field by field.
 */
package it.lannorio.adsrevenue.revenues;

public class AdsRevenue {

	/**
	 * Stays null until the entity is inserted, when the DAO sets it to the row id SQLite assigned.
	 */
	private Long id;
	private String adprovider;
	/**
	 * Stored as epoch milliseconds and must be non-null when the entity is saved, because the DAO
	 * calls getTime on it with no null check; every field is boxed, and the other nullable ones
	 * are written as NULL when unset.
	 */
	private java.util.Date date;
	private Float revenue;
	private Long requests;
	private Boolean complete;
	private java.util.Date lastAccessed;

	public AdsRevenue() {
	}

	public AdsRevenue(Long id) {
		this.id = id;
	}

	public AdsRevenue(Long id, String adprovider, java.util.Date date, Float revenue, Long requests, Boolean complete, java.util.Date lastAccessed) {
		this.id = id;
		this.adprovider = adprovider;
		this.date = date;
		this.revenue = revenue;
		this.requests = requests;
		this.complete = complete;
		this.lastAccessed = lastAccessed;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAdprovider() {
		return adprovider;
	}

	public void setAdprovider(String adprovider) {
		this.adprovider = adprovider;
	}

	public java.util.Date getDate() {
		return date;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

	public Float getRevenue() {
		return revenue;
	}

	public void setRevenue(Float revenue) {
		this.revenue = revenue;
	}

	public Long getRequests() {
		return requests;
	}

	public void setRequests(Long requests) {
		this.requests = requests;
	}

	public Boolean getComplete() {
		return complete;
	}

	public void setComplete(Boolean complete) {
		this.complete = complete;
	}

	public java.util.Date getLastAccessed() {
		return lastAccessed;
	}

	public void setLastAccessed(java.util.Date lastAccessed) {
		this.lastAccessed = lastAccessed;
	}

}
