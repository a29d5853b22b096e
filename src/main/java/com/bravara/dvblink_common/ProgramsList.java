package com.bravara.dvblink_common;

/** EPG programs. */
public class ProgramsList extends ListBase<Program> {
}
