package com.mitalor.ble.slotcar;

import java.util.UUID;

/**
 * Holds the GATT UUIDs plus process-wide mutable values that any class may read or write; they
 * return to their initial values only when the process restarts.
 */
public class slotcar {

    /** UUIDs ===================================================================*/

    public final static UUID
    /** Slot car service */
        UUID_SLOTCAR_SERV       = UUID.fromString("1bc50001-0200-dc85-e511-9ed2a02e1cdf"),
        /** Readable status notifiable */
        UUID_SLOTCAR_STATUS       = UUID.fromString("1bc50002-0200-dc85-e511-9ed2a02e1cdf"),
        /** Readable notifiable as needed for a valid test */
        UUID_SLOTCAR_MEASUREMENT   = UUID.fromString("1bc50003-0200-dc85-e511-9ed2a02e1cdf"),
        /** Readable notifiable used in manufacturing, test or other specialized ways */
        UUID_SLOTCAR_FACTORY    = UUID.fromString("1bc50004-0200-dc85-e511-9ed2a02e1cdf"),
        /** Readable for exception codes */
        UUID_SLOTCAR_EXCEPTION       = UUID.fromString("1bc50005-0200-dc85-e511-9ed2a02e1cdf"),
        /** Command for the slot car and communication with bench */
        UUID_SLOTCAR_REQUEST     = UUID.fromString("1bc50006-0200-dc85-e511-9ed2a02e1cdf"),
        /** Request for specif program number. 0 if no program loaded */
        UUID_SLOTCAR_PROGRAM    = UUID.fromString("1bc50007-0200-dc85-e511-9ed2a02e1cdf"),
        /** Order band */
        UUID_SLOTCAR_ORDER        = UUID.fromString("1bc50008-0200-dc85-e511-9ed2a02e1cdf"),
        /** Characteristic for slot car parameter read or modification */
        UUID_SLOTCAR_PARAMETERS      = UUID.fromString("1bc50009-0200-dc85-e511-9ed2a02e1cdf"),
        /** specific password to restore factory settings */
        UUID_SLOTCAR_PASSWORD = UUID.fromString("1bc5000A-0200-dc85-e511-9ed2a02e1cdf");


    /***********************************************************************************************/

    public static String  img_file=""; // user variable

    /**
     * None of these are final; Java starts the uninitialised ints at 0, so all of them begin at 0
     * just like DIL.
     */
    public static int DIL =0;//User variable
    public static int DIM; //User variable

    public static int CUR;//User variable

    public static int VLT; //User variable

    public static int ASP; //User variable

    public static int VSC; //User variable

    public static int RGM;//User variable

    public static int CDR; //User variable

    public static int CST; //User variable

    public static int ETM; //User variable

    public static int CSC; //User variable

    public static int CPG; //User variable

    /**
     * Starts empty until code elsewhere assigns it.
     */
    public static String  serverVersion=""; // user variable.  This SW version file in the bench fileserver

    /****************  Cmd  OP  *******************/

    public static final byte START        = 0x02;
    /**
     * Command opcodes are single bytes; the numeric order is STOP 1, START 2, PAUSE 3, which
     * differs from the order they are declared in.
     */
    public static final byte STOP         = 0x01;
    public static final byte PAUSE        = 0x03;


}
