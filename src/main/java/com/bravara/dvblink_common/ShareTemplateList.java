package com.bravara.dvblink_common;

/** Share templates. */
public class ShareTemplateList extends ListBase<ShareTemplate> {
}
