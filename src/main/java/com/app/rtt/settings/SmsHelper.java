/*
 * Builds the text of an outgoing location SMS and sends it. Each createMessage variant rounds the
 * coordinates, then adds the coordinates, a map link and a custom text as chosen, and orders the
 * parts by a text position of 0 or 1. The choices come either from shared preferences or from a
 * Channel's ChannelMessage. The isHosting flag picks one of two link builders: one uses a fixed
 * host with letter-encoded coordinates, the other uses the domain from WebApi. sendMessage
 * delivers a finished text to the number set by setLocalMaster or to up to three stored numbers.
 * Static twins take the context as a parameter.
 */
package com.app.rtt.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.app.rtt.settings.extrimchannels.Channel;
import com.app.rtt.settings.extrimchannels.ChannelMessage;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class SmsHelper {
	/**
	 * Log tag shared by the instance and static methods.
	 */
	private static final String Tag = "RTT_SmsHelper";
	private Context context;
	private SharedPreferences settings;
	/**
	 * An empty string means group mode, where sendMessage goes to the three stored numbers. Any
	 * other value makes it the only recipient.
	 */
	private String local_master = "";
	/**
	 * Chooses the link builder in the instance createMessage methods: true gives createMMapsLink
	 * and false gives createLGTLink.
	 */
	private boolean isHosting = false;

	/**
	 * The helper starts in group mode because local_master is reset to empty. Call setLocalMaster
	 * before sendMessage to target one number.
	 */
	public SmsHelper(Context context, boolean isHosting) {
    	this.context = context;
    	settings = PreferenceManager.getDefaultSharedPreferences(context);
		this.isHosting = isHosting;
    	local_master = "";
	}

	/**
	 * Each optional part carries its own leading space, so a disabled part adds nothing. Example:
	 * coordinates and text are on, the position is "0", the status is "SOS", the text is "help",
	 * lat is "55.1234561" and lon is "37.5". The result is "SOS help 55.123457,37.5".
	 */
	public String createMessage(String latitude, String longitude, String send_status) {
		// округляем координаты
		int scale = 6;
		// BigDecimal parses the string exactly, and UP rounds away from zero at six decimals. So
		// "55.1234561" becomes 55.123457 and "-37.0000001" becomes -37.000001. An unparsable
		// string throws NumberFormatException before anything is built. The double drops trailing
		// zeros when printed, so 37.500000 appears as "37.5".
		double lat = new BigDecimal(latitude).setScale(scale, RoundingMode.UP).doubleValue();
		double lon = new BigDecimal(longitude).setScale(scale, RoundingMode.UP).doubleValue();

		// коорданаты
		String coordinates = "";
		boolean send_coordinates = settings.getBoolean("pref_smsedit_coordinates", false);
		if (send_coordinates) {
			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			coordinates = " " + coords;
		}

		// ссылка на карту
		String maplink = "";
		boolean send_maplink = settings.getBoolean("pref_smsedit_maplink", false);
		if (send_maplink) {
			// The stored map choice is a string, and "2" is used when nothing is stored.
			String curMap = settings.getString("pref_smsedit_mapslist", "2");
					
			// перестраховка на NumberFormatException
			try {
				
				// Only values above 2 are clamped to "2". Negative values pass through, and a
				// non-numeric value is logged and kept as it is. Both then reach the map code
				// lookup, which returns its default code for anything other than "0", "1" or "2".
				int curMapInt = Integer.valueOf(curMap);
				if (curMapInt > 2) {
					curMap = "2";
				}
				
			} catch (NumberFormatException e) {
				Logger.e(Tag, "", e, false);
	        } catch (NullPointerException e) {
	        	Logger.e(Tag, "", e, false);
	        }
			
			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			String mmapUrl;
			
			// The coordinates part and the link are independent. With both enabled, the
			// coordinates appear twice: once plain and once inside the link.
			if (isHosting)
				mmapUrl = " " + createMMapsLink(coords, curMap);
			else
				mmapUrl = " " + createLGTLink(coords, curMap);
			
			maplink = mmapUrl;
		}

		// текст сообщения
		String szNewText = "";
		// This stays 0 when custom text is disabled, so the empty text part sits before the
		// coordinates and has no effect.
		int positionMessage = 0;
		boolean send_text = settings.getBoolean("pref_smsedit_text", false);
		if (send_text) {
			szNewText = settings.getString("pref_editsmstext", "");
			if (!szNewText.equals(""))
				szNewText = " " + szNewText;
			
			//положение текста в сообщении
			String szPositionMessage = settings.getString("pref_smsedit_textplace", "");
			// Any stored value other than "0" or "1" leaves the position at 0.
			if (szPositionMessage.equals("0")) {
				positionMessage = 0;
			} else {
				if (szPositionMessage.equals("1"))
					positionMessage = 1;
			}
			
		}

		String smstext = "";
		
		// Position 0 puts the custom text right after the status. Position 1 puts it at the end,
		// after the map link.
		if (positionMessage == 0) {//перед сообщением
			smstext = send_status + szNewText + coordinates + maplink;
			
		} else {
			if (positionMessage == 1) { //за сообщением
				smstext = send_status + coordinates + maplink + szNewText;
				
			} else
				smstext = "";
		}
		
		// The full text is logged before it is returned.
		Logger.i(Tag, smstext, false);
		return smstext;
	}

	/**
	 * Builds the text the same way as the preference-based variant, but every switch comes from
	 * the channel's message settings. That covers the map type, the custom text and its position.
	 * Here getMessagePosition can return any integer, and a value other than 0 or 1 makes the
	 * whole result an empty string.
	 */
	public String createMessage(Channel channel, String latitude, String longitude, String send_status) {
		ChannelMessage channelMessage = channel.getMessage();

		// округляем координаты
		int scale = 6;
		double lat = new BigDecimal(latitude).setScale(scale, RoundingMode.UP).doubleValue();
		double lon = new BigDecimal(longitude).setScale(scale, RoundingMode.UP).doubleValue();

		// коорданаты
		String coordinates = "";
		boolean send_coordinates = channelMessage.isCoordsEnabled();
		if (send_coordinates) {
			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			coordinates = " " + coords;
		}

		// ссылка на карту
		String maplink = "";
		boolean send_maplink = channelMessage.isMapEnabled();
		if (send_maplink) {
			int curMap = channelMessage.getMapType();

			// Map types above 2 become 2. Negative types are not clamped and fall back to the
			// default map code.
			if (curMap > 2) {
				curMap = 2;
			}

			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			String mmapUrl;

			if (isHosting)
				mmapUrl = " " + createMMapsLink(coords, String.valueOf(curMap));
			else
				mmapUrl = " " + createLGTLink(coords, String.valueOf(curMap));


			maplink = mmapUrl;
		}

		// текст сообщения
		String szNewText = "";
		int positionMessage = 0;
		boolean send_text = channelMessage.isCustomTextEnabled();
		if (send_text) {
			szNewText = channelMessage.getMessage();
			if (!szNewText.equals(""))
				szNewText = " " + szNewText;

			//положение текста в сообщении
			positionMessage = channelMessage.getMessagePosition();

		}

		String smstext = "";

		if (positionMessage == 0) {//перед сообщением
			smstext = send_status + szNewText + coordinates + maplink;

		} else {
			if (positionMessage == 1) { //за сообщением
				smstext = send_status + coordinates + maplink + szNewText;

			} else
				smstext = "";
		}

		Logger.i(Tag, smstext, false);
		return smstext;
	}

	/**
	 * Static twin of the channel variant for callers without a SmsHelper. The context is needed
	 * only for the domain-based link, and isHosting is passed in instead of read from a field.
	 */
	public static String createMessage(Context context, Channel channel, String latitude, String longitude, String send_status, boolean isHosting) {
		ChannelMessage channelMessage = channel.getMessage();

		// округляем координаты
		int scale = 6;
		double lat = new BigDecimal(latitude).setScale(scale, RoundingMode.UP).doubleValue();
		double lon = new BigDecimal(longitude).setScale(scale, RoundingMode.UP).doubleValue();

		// коорданаты
		String coordinates = "";
		boolean send_coordinates = channelMessage.isCoordsEnabled();
		if (send_coordinates) {
			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			coordinates = " " + coords;
		}

		// ссылка на карту
		String maplink = "";
		boolean send_maplink = channelMessage.isMapEnabled();
		if (send_maplink) {
			int curMap = channelMessage.getMapType();

			if (curMap > 2) {
				curMap = 2;
			}

			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			String mmapUrl;

			if (isHosting) {
				mmapUrl = " " + createMapsLink(coords, String.valueOf(curMap));
			}
			else {
				mmapUrl = " " + createLgtLink(context, coords, String.valueOf(curMap));
			}


			maplink = mmapUrl;
		}

		// текст сообщения
		String szNewText = "";
		int positionMessage = 0;
		boolean send_text = channelMessage.isCustomTextEnabled();
		if (send_text) {
			szNewText = channelMessage.getMessage();
			if (!szNewText.equals(""))
				szNewText = " " + szNewText;

			//положение текста в сообщении
			positionMessage = channelMessage.getMessagePosition();

		}

		String smstext = "";

		if (positionMessage == 0) {//перед сообщением
			smstext = send_status + szNewText + coordinates + maplink;

		} else {
			if (positionMessage == 1) { //за сообщением
				smstext = send_status + coordinates + maplink + szNewText;

			} else
				smstext = "";
		}

		Logger.i(Tag, smstext, false);
		return smstext;
	}

	/**
	 * Static twin of the preference-based variant. The caller supplies the SharedPreferences from
	 * which every flag and text is read.
	 */
	public static String createMessage(Context context, String latitude, String longitude, String send_status, SharedPreferences settings, boolean isHosting) {


		// округляем координаты
		int scale = 6;
		double lat = new BigDecimal(latitude).setScale(scale, RoundingMode.UP).doubleValue();
		double lon = new BigDecimal(longitude).setScale(scale, RoundingMode.UP).doubleValue();

		// коорданаты
		String coordinates = "";
		boolean send_coordinates = settings.getBoolean("pref_smsedit_coordinates", false);
		if (send_coordinates) {
			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			coordinates = " " + coords;
		}

		// ссылка на карту
		String maplink = "";
		boolean send_maplink = settings.getBoolean("pref_smsedit_maplink", false);
		if (send_maplink) {
			String curMap = settings.getString("pref_smsedit_mapslist", "2");

			// перестраховка на NumberFormatException
			try {

				int curMapInt = Integer.valueOf(curMap);
				if (curMapInt > 2) {
					curMap = "2";
				}

			} catch (NumberFormatException e) {
				Logger.e(Tag, "", e, false);
			} catch (NullPointerException e) {
				Logger.e(Tag, "", e, false);
			}

			String coords = String.valueOf(lat) + ',' + String.valueOf(lon);
			String mmapUrl;

			// curMap is already a String here, so String.valueOf returns it unchanged.
			if (isHosting)
				mmapUrl = " " + createMapsLink(coords, String.valueOf(curMap));
			else
				mmapUrl = " " + createLgtLink(context, coords, String.valueOf(curMap));


			maplink = mmapUrl;
		}

		// текст сообщения
		String szNewText = "";
		int positionMessage = 0;
		boolean send_text = settings.getBoolean("pref_smsedit_text", false);
		if (send_text) {
			szNewText = settings.getString("pref_editsmstext", "");
			if (!szNewText.equals(""))
				szNewText = " " + szNewText;

			//положение текста в сообщении
			String messagePositionValue = settings.getString("pref_smsedit_textplace", "");
			if (messagePositionValue.equals("0")) {
				positionMessage = 0;
			} else {
				if (messagePositionValue.equals("1"))
					positionMessage = 1;
			}

		}

		String smstext = "";

		if (positionMessage == 0) {//перед сообщением
			smstext = send_status + szNewText + coordinates + maplink;

		} else {
			if (positionMessage == 1) { //за сообщением
				smstext = send_status + coordinates + maplink + szNewText;

			} else
				smstext = "";
		}

		Logger.i(Tag, smstext, false);
		return smstext;
	}

	/**
	 * Sends only when the device reports the telephony feature and CustomTools confirms SEND_SMS;
	 * otherwise it only logs. In group mode each of the three numbers is handled on its own. An
	 * empty slot is logged and skipped without stopping the others.
	 */
	public void sendMessage(String smstext) {

        // создать смс только если есть эта фича и разрешение на отправку смс
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && CustomTools.check_permission(context, Manifest.permission.SEND_SMS)) {

            // Read once, this flag controls the copy into the sent store for every recipient in
            // this call.
            boolean saveToSent = settings.getBoolean("pref_smsedit_saveoutbox", false);

            if (local_master.equals("")) {
                String numtel1 = settings.getString("sos_number1", "");
                String numtel2 = settings.getString("sos_number2", "");
                String numtel3 = settings.getString("sos_number3", "");

                // если в номере нет "+", добавляем его в начало
                if (!numtel1.equals("") && !numtel1.contains("+"))
                    numtel1 = "+" + numtel1;

                // Because contains is used, a "+" anywhere in the number counts as present and
                // skips the prefix, not only a leading one.
                if (!numtel2.equals("") && !numtel2.contains("+"))
                    numtel2 = "+" + numtel2;

                if (!numtel3.equals("") && !numtel3.contains("+"))
                    numtel3 = "+" + numtel3;

                // Sending comes before the optional copy, and both use the already prefixed
                // number.
                if (!numtel1.equals("")) {
                    smsSendMessage(context, numtel1, smstext);

                    if (saveToSent)
                        addMessageToSent(context, numtel1, smstext);
                } else
                    Logger.i(Tag, "SMS phone 1 is empty", true);

                if (!numtel2.equals(""))
                {
                    smsSendMessage(context, numtel2, smstext);

                    if (saveToSent)
                        addMessageToSent(context, numtel2, smstext);
                } else
                    Logger.i(Tag, "SMS phone 2 is empty", true);

                if (!numtel3.equals(""))
                {
                    smsSendMessage(context, numtel3, smstext);

                    if (saveToSent)
                        addMessageToSent(context, numtel3, smstext);
                } else
                    Logger.i(Tag, "SMS phone 3 is empty", true);
            } else
            {

                // With a local master set, the three stored numbers are ignored. The master string
                // is used as it is, without "+" prefixing.
                smsSendMessage(context, local_master, smstext);

                if (saveToSent)
                    addMessageToSent(context, local_master, smstext);
            }
        } else
        {
            Logger.i(Tag, "Not GSM module or not SMS permissions", true);
        }
    }

    /**
     * Returns silently unless SEND_SMS is granted, the same permission sendMessage checks.
     */
    public static void smsSendMessage(Context context, String smsNumber, String message)
    {
        Logger.i(Tag, "SMS sending on " + smsNumber, true);

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        SmsManager smsManager = SmsManager.getDefault();

        // divideMessage splits text too long for one SMS into parts. More than one part goes
        // through the multipart call; otherwise the single-text call sends the original string. No
        // sent or delivery intents are passed, so no result comes back to this code.
        ArrayList<String> parts = smsManager.divideMessage(message);

        // A null or empty number makes the call do nothing after the log line and the split.
        if (smsNumber != null && smsNumber.length() != 0)
        {
            final boolean isMultipart = parts.size() > 1;

            if (isMultipart)
                smsManager.sendMultipartTextMessage(smsNumber, null, parts, null, null);
            else
                smsManager.sendTextMessage(smsNumber, null, message, null, null);
        }
    }

    /**
     * Logs the send result for the number in the intent's "sms_number" extra. Result codes not
     * listed in the switch are ignored. getResultCode only holds a value when the receiver handles
     * a result broadcast, such as one from a sent PendingIntent.
     */
    BroadcastReceiver smsSended = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String smsNumber = intent.getStringExtra("sms_number");

                switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.i(Tag, smsNumber + " SMS sent", false);
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Logger.i(Tag, smsNumber + " Null PDU", false);
                    break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Logger.i(Tag, smsNumber + " Generic failure", false);
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Logger.i(Tag, smsNumber + " Radio off", false);
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Logger.i(Tag, smsNumber + " No service", false);
                    break;
            }
        }
    };
    /**
     * Follows the same pattern for delivery reports: RESULT_OK and RESULT_CANCELED are logged and
     * anything else is ignored.
     */
    BroadcastReceiver smsDevivered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String smsNumber = intent.getStringExtra("sms_number");

                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Logger.i(Tag, smsNumber + " SMS delivered", false);
                        break;
                    case Activity.RESULT_CANCELED:
                        Logger.i(Tag, smsNumber + " SMS not delivered", false);
                        break;
            }
        }
    };

	/**
	 * Writes one row into the system sent-SMS content URI, with address and body as the only
	 * columns set. The Uri returned by insert is not checked.
	 */
	public static void addMessageToSent(Context context, String telNumber, String messageBody) {
		final ContentValues values = new ContentValues();
		values.put("address", telNumber);
		values.put("body", messageBody);
		context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
	}

	/**
	 * A non-empty value switches sendMessage to that single recipient, and passing "" restores
	 * group mode.
	 */
	public void setLocalMaster(String master) {
		local_master = master;
	}
	
	/**
	 * Example: coords "55.75,37.61" with code "1" give the WebApi domain followed by
	 * "/default.php?ch=maps&coo=55.75,37.61&z=16&t=ggl". The coordinates are inserted without
	 * encoding, comma included.
	 */
	public String createLGTLink(String coords, String mmapcode) {
    	String curmaco = GetLGTMapCode(mmapcode);
    	
    	String defhs = WebApi.getHttpsDomainPath(context);
    	return defhs + "/default.php?ch=maps&coo="+ coords +"&z=16&t="+curmaco;
	}

	/**
	 * Static twin of createLGTLink that takes the context explicitly.
	 */
	public static String createLgtLink(Context context, String coords, String mmapcode) {
		String curmaco = getLGTMapCode(mmapcode);

		String defhs = WebApi.getHttpsDomainPath(context);
		return defhs + "/default.php?ch=maps&coo="+ coords +"&z=16&t="+curmaco;
	}
    
    /**
     * Maps "0", "1" and "2" to three site codes. Any other string, including a negative number,
     * falls back to the same code as "0". A null argument would throw from equals.
     */
    private String GetLGTMapCode(String map_name)
    {
		String code = "yndx";
		
		if (map_name.equals("0"))
		{
			code = "yndx";
		}
		else
		{
			if (map_name.equals("1"))
			{
				code = "ggl";
			}
			else
			{
				if (map_name.equals("2"))
				{
					code = "osm";
				}
			}
		}

		return code;
	}

	/**
	 * Static copy with the same table and fallback.
	 */
	private static String getLGTMapCode(String map_name)
	{
		String code = "yndx";

		if (map_name.equals("0"))
		{
			code = "yndx";
		}
		else
		{
			if (map_name.equals("1"))
			{
				code = "ggl";
			}
			else
			{
				if (map_name.equals("2"))
				{
					code = "osm";
				}
			}
		}

		return code;
	}

    /**
     * Builds the link from a fixed host, the map letter code, "16r" and the encoded coordinates
     * written twice around "~". Example: coords "55.1,-37.2" with code "1" become "55d1cm37d2",
     * giving a path ending "g16r55d1cm37d2~55d1cm37d2.html".
     */
    public String createMMapsLink(String coords, String mmapcode)
    {
    	String curmaco = GetMapCode(mmapcode);
    	String mmaps = "http://mmaps.net/" + curmaco + "16r";
    	
    	// запятая, точка и минус в координатах кодируются буквами
    	String temp = coords.replace(",", "c");
    	// The dot is escaped because replaceAll takes a regex, in which a bare "." matches every
    	// character. The comma uses plain replace, which needs no escaping.
    	temp = temp.replaceAll("\\.", "d");
    	temp = temp.replaceAll("-", "m");
    	
    	return mmaps + temp + "~" + temp + ".html";
    }

	/**
	 * Static twin that produces identical output.
	 */
	public static String createMapsLink(String coords, String mmapcode)
	{
		String curmaco = getMapCode(mmapcode);
		String mmaps = "http://mmaps.net/" + curmaco + "16r";

		// запятая, точка и минус в координатах кодируются буквами
		String temp = coords.replace(",", "c");
		temp = temp.replaceAll("\\.", "d");
		temp = temp.replaceAll("-", "m");

		return mmaps + temp + "~" + temp + ".html";
	}
    
    /**
     * Uses the same fallback rule as the site codes: anything other than "0", "1" or "2" gives the
     * code for "0".
     */
    private String GetMapCode(String map_name)
	{
		String code = "ya";
		
		if (map_name.equals("0"))
		{
			code = "ya";
		}
		else
		{
			if (map_name.equals("1"))
			{
				code = "g";
			}
			else
			{
				if (map_name.equals("2"))
				{
					code = "o";
				}
			}
		}

		return code;
	}

	/**
	 * Public static copy of the same table.
	 */
	public static String getMapCode(String map_name)
	{
		String code = "ya";

		if (map_name.equals("0"))
		{
			code = "ya";
		}
		else
		{
			if (map_name.equals("1"))
			{
				code = "g";
			}
			else
			{
				if (map_name.equals("2"))
				{
					code = "o";
				}
			}
		}

		return code;
	}

}
