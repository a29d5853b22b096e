package com.bravara.dvblink_common;

/** Asks for the server version (answer: ServerVersion). */
public class ServerVersionRequest extends Serializer {
}
