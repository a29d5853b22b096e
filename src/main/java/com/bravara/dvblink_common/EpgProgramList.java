package com.bravara.dvblink_common;

/** EPG programs of an EpgChannel. */
public class EpgProgramList extends ListBase<Program> {
}
