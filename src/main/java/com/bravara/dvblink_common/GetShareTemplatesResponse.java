package com.bravara.dvblink_common;

/** The share templates (carried in XmlCommandResponse.Params). */
public class GetShareTemplatesResponse extends Serializer {
	public ShareTemplateList Templates = new ShareTemplateList();
}
