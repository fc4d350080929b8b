package com.mitalor.ble.common;

import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The GATT names of res/xml/gatt_uuid.xml: each item gives a UUID and its description.
 */
public class GattInfo {
	private static final String TAG = "GattInfo";

	/** Descriptor through which a client turns notifications on and off. */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static Map<UUID, String> mDescrMap = new HashMap<UUID, String>();

	public GattInfo(XmlResourceParser xpp) {
		try {
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && "item".equals(xpp.getName())) {
					mDescrMap.put(UUID.fromString(xpp.getAttributeValue(null, "uuid")), xpp.getAttributeValue(null, "descr"));
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "gatt_uuid.xml: " + e);
		}
		xpp.close();
	}
}
