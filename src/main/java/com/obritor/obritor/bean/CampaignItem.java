/*
 * Campaign record whose equality depends only on campaignId.
 */
package com.obritor.obritor.bean;

public class CampaignItem {
	public int id;
	public String campaignId;
	public String campaignName;
	public String advertiseId;
	public String startTime;
	public String endTime;
	public String status;
	public String uri;
	
	/**
	 * Matches another CampaignItem with an equal campaignId, or a String equal to campaignId. Any
	 * other type compares unequal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof CampaignItem) {
			if (this == o) {
				result = true;
			} else {
				CampaignItem rhs = (CampaignItem) o;

				result = rhs.campaignId.equals(this.campaignId);
			}
		} else if (o instanceof String) {
			String rhs = (String) o;
			result = rhs.equals(this.campaignId);
		}

		return result;
	}
}
