package com.solrodex.sgp;

import android.content.Context;
import android.os.Environment;

import com.solrodex.sgp.appinfo.AppInfo;
import com.solrodex.sgp.common.SgpResource;
import com.solrodex.sgp.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SgpUtility {

	private static final String TAG = SgpUtility.class.getSimpleName();

	static {
		// Runs once when the class is loaded, so the library is bound before any native method
		// below can be called.
		System.loadLibrary("SgpUtility");
	}

	public static native String nativeGetUserAgent(Context context);
	public static native String nativeTest(Context context);

	/**
	 * Adds the app's version code to the native string, so a version code of 42 yields "<native
	 * ua> Build:42".
	 */
	public static String getUserAgent(Context context) {
		String ua = nativeGetUserAgent(context);
		AppInfo info = AppInfo.getInstance(context);
		return ua + String.format(Locale.US, " Build:%d", info.getVersionCode());
	}

	/**
	 * True for any nonzero native result, not only 1.
	 */
	public static boolean checkRemodeling(Context context) {
		return (nativeCheckNT(context) != 0);
	}

	/**
	 * Synchronized on the class, so reads are serialized with `saveData` and `deleteDataFile`. It
	 * throws if `checkStorage` rejects the area.
	 */
	public synchronized static String loadData(Context context, String filename, boolean isCommon) throws Exception {

		checkStorage(context, isCommon);

		SgpResource res = new SgpResource(context);
		String ret = nativeReadFile(context, filename, isCommon, res.getSvno());
		return ret;
	}

	/**
	 * Returns the native write code, where 0 means success. It returns -1 when the write reports
	 * success but reading the file back gives different text.
	 */
	public synchronized static int saveData(Context context, String filename, boolean isCommon, String buf) throws Exception {

		checkStorage(context, isCommon);

		SgpResource res = new SgpResource(context);
		int nSvno = res.getSvno();
		int ret = nativeWriteFile(context, filename, isCommon, nSvno, buf);

		// 書き込み後に読み戻して内容を検証する
		if(ret == 0) {
			String tmp = nativeReadFile(context, filename, isCommon, nSvno);
			if(buf.compareTo(tmp) != 0) {
				ret = -1;
			}
		}

		return ret;
	}

	/**
	 * Returns the native delete code unchanged after the same storage check as load and save.
	 */
	public synchronized static int deleteDataFile(Context context, String filename, boolean isCommon) throws Exception {
		checkStorage(context, isCommon);

		SgpResource res = new SgpResource(context);
		int nSvno = res.getSvno();

		int ret = nativeDeleteFile(context, filename, isCommon, nSvno);

		return ret;
	}

	/**
	 * Checks both areas in turn. The result of the common check is overwritten, so the return
	 * value is the app-area result. An exception from either check still propagates.
	 */
	public static boolean checkStorage(Context context) throws Exception {

		boolean ret = checkStorage(context, true);

		ret = checkStorage(context, false);

		return ret;
	}

	/**
	 * Throws IOException unless external storage is mounted read-write, and this happens even for
	 * the app-private area. It returns false only for a null context and true once the chosen
	 * directory is non-null.
	 */
	private static boolean checkStorage(Context context, boolean isCommon) throws Exception {

		try {

			// ストレージ状態チェック
			String state = Environment.getExternalStorageState();
			if(Environment.MEDIA_MOUNTED.equals(state)) {
				// Mounted read-write is the only state that passes on to the directory check.
				;																// OK
			} else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				throw new IOException("can not use ExternalStorage");			// NG
			} else {
				throw new IOException("can not use ExternalStorage");			// NG
			}

			if(context != null) {

				File dir = null;

				if(isCommon) {
					dir = Environment.getExternalStorageDirectory();
				} else {
					dir = context.getFilesDir();
				}

				if(dir == null) {
					throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
				}

			} else {

				return false;
			}

		} catch(Exception ex) {
			Logger.error(TAG, "checkStorage Exception");
			throw ex;
		} 

		return true;
	}

	private static boolean checkPattern(String strData) {

		Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
		Matcher matcher = pattern.matcher(strData);
		return matcher.matches();
	}

	static String getTermId(Context context) throws Exception {

		String strApp = null;
		String strCmn = null;
		String strIdApp = null;
		String strIdCmn = null;
		String[] strLinesApp = null;
		String[] strLinesCmn = null;

		try {

			strApp = SgpUtility.loadData(context, null, false);
			Logger.info(TAG, "getTermId アプリ領域から取得");

			if((strApp != null) && (strApp.length() > 0)) {

				// `split` drops trailing empty strings, so "ID\nx=1\n" gives two lines. A string
				// made only of newlines gives zero lines.
				strLinesApp = strApp.split("\n");
				if(strLinesApp.length > 0) {
					strIdApp = strLinesApp[0];
					if( strIdApp.trim().length() == 0 ) {
						strIdApp = null;
					}

					if( strIdApp != null ) {
						if (!checkPattern(strIdApp))
						{
							// Blanking the invalid ID means that a rewrite of this area replaces
							// it rather than keeping it.
							strLinesApp[0] = "";
							strIdApp = null;
						}
					}
				}
			}

			strCmn = SgpUtility.loadData(context, null, true);
			Logger.info(TAG, "getTermId 共通領域から取得");

			if((strCmn != null) && (strCmn.length() > 0)) {

				strLinesCmn = strCmn.split("\n");
				if(strLinesCmn.length > 0) {
					strIdCmn = strLinesCmn[0];
					if( strIdCmn.trim().length() == 0 ) {
						strIdCmn = null;
					}

					if( strIdCmn != null ) {
						if (!checkPattern(strIdCmn))
						{
							strLinesCmn[0] = "";
							strIdCmn = null;
						}
					}
				}
			}

			if( strIdApp != null || strIdCmn != null ) {

				Logger.info(TAG, "getTermId 端末IDの確認 双方にデータ有り strIdApp = " + strIdApp + " strIdCmn = " + strIdCmn);

				boolean bSaveApp = false;
				boolean bSaveCmn = false;

				// On a mismatch both areas are marked for saving, so the common area is also
				// rewritten with its existing content.
				if(strIdApp != null && strIdCmn != null) {
					if(strIdApp.compareTo(strIdCmn) != 0) {
						// 不一致の場合は共通領域の値で上書きする
						strIdApp = null;
						bSaveApp = true;
						bSaveCmn = true;
					}
				}

				// Reaching here with no app ID implies the common ID is non-null, because of the
				// enclosing condition.
				if(strIdApp == null) {
					if((strLinesApp != null) && (strLinesApp.length > 0)) {
						strLinesApp[0] = strIdCmn;
					} else {
						strLinesApp = new String[1];
						strLinesApp[0] = strIdCmn;
					}
					bSaveApp = true;
				} else if(strIdCmn == null) {
					if((strLinesCmn != null) && (strLinesCmn.length > 0)) {
						strLinesCmn[0] = strIdApp;
					} else {
						strLinesCmn = new String[1];
						strLinesCmn[0] = strIdApp;
					}
					bSaveCmn = true;

					strIdCmn = strIdApp;
				}

				if(bSaveApp) {

					StringBuffer sb = new StringBuffer();
					// Every line, including the last, is followed by "\n", so the `split` above
					// undoes this join.
					for(String s : strLinesApp) {
						sb.append(s).append("\n");
					}

					int nRet = saveData(context, null, false, sb.toString());
					if(nRet != 0) {
						Logger.debug(TAG, String.format(Locale.US, "saveData [%d]", nRet));
					}
				}

				if(bSaveCmn) {

					StringBuffer sb = new StringBuffer();
					for(String s : strLinesCmn) {
						sb.append(s).append("\n");
					}

					int nRet = saveData(context, null, true, sb.toString());
					if(nRet != 0) {
						Logger.debug(TAG, String.format(Locale.US, "saveData [%d]", nRet));
					}
				}
			}
		} catch(Exception ex) {
			throw ex;
		} 

		return strIdCmn;
	}

	static void setTermId(Context context, String strTermId) throws Exception {

		String strApp = null;
		String strCmn = null;
		String[] strLinesApp = null;
		String[] strLinesCmn = null;

		try {

			if(strTermId == null || strTermId.trim().length() == 0) {
				throw new IllegalArgumentException("termId is null");
			}

			if (!checkPattern(strTermId))
			{
				throw new IllegalArgumentException("termId is error");		
			}

			strApp = SgpUtility.loadData(context, null, false);
			Logger.warning(TAG, "setTermId アプリ領域から取得");

			if((strApp != null) && (strApp.length() > 0)) {

				strLinesApp = strApp.split("\n");
				if(strLinesApp.length > 0) {
					strLinesApp[0] = strTermId;
				} else {
					strLinesApp = new String[1];
					strLinesApp[0] = strTermId;
				}
			} else {
				strLinesApp = new String[1];
				strLinesApp[0] = strTermId;
			}

			StringBuffer sb = new StringBuffer();
			for(String s : strLinesApp) {
				sb.append(s).append("\n");
			}

			// The common area is written even if the app-area write failed; a failure of either is
			// thrown once both are written.
			int nRetApp = saveData(context, null, false, sb.toString());

			strCmn = SgpUtility.loadData(context, null, true);
			Logger.warning(TAG, "setTermId 共通領域から取得");

			if((strCmn != null) && (strCmn.length() > 0)) {

				strLinesCmn = strCmn.split("\n");
				if(strLinesCmn.length > 0) {
					strLinesCmn[0] = strTermId;
				} else {
					strLinesCmn = new String[1];
					strLinesCmn[0] = strTermId;
				}
			} else {
				strLinesCmn = new String[1];
				strLinesCmn[0] = strTermId;
			}

			sb = new StringBuffer();
			for(String s : strLinesCmn) {
				sb.append(s).append("\n");
			}

			int nRet = saveData(context, null, true, sb.toString());
			// Both return codes go into one message, e.g. an app failure of -1 gives "saveData
			// [-1][0]".
			if(nRetApp != 0 || nRet != 0) {
				throw new IOException(String.format(Locale.US, "saveData [%d][%d]", nRetApp, nRet));
			}
			Logger.warning(TAG, "TermId更新 saveData");
		} catch(Exception ex) {
			throw ex;
		} 
	}

	/**
	 * 認証コード取得
	 * @return 認証コードの各項目（タブ区切りで保存された値）
	 */
	static String[] getAuthCode(Context context) throws Exception {

		String strApp = null;
		String strCmn = null;
		String[] strLinesApp = null;
		String[] strLinesCmn = null;
		String strAuthCodeCmn = null;
		String strAuthCodeApp = null;
		String strAuthCode = null;
		int nAppCodeLine = 0;
		int nCmnCodeLine = 0;

		boolean bSaveApp = false;
		boolean bSaveCmn = false;

		try {

			// `indexOf(prefix) == 0` below is a starts-with test, so "com.a=" does not match a
			// line "com.ab=...".
			String strPrefix = context.getPackageName() + "=";

			String strId = null;

			strApp = SgpUtility.loadData(context, null, false);

			if((strApp != null) && (strApp.length() > 0)) {

				strLinesApp = strApp.split("\n");
				if(strLinesApp.length > 0) {

					for(int idx = 0; idx < strLinesApp.length; idx++) {

						if(strLinesApp[idx].indexOf(strPrefix) == 0) {

							strAuthCodeApp = strLinesApp[idx].substring(strPrefix.length());
							if(strAuthCodeApp.trim().length() == 0) {
								strAuthCodeApp = null;
							}

							nAppCodeLine = idx;
							break;
						}
					}
				}
			}

			strCmn = SgpUtility.loadData(context, null, true);

			if((strCmn != null) && (strCmn.length() > 0)) {

				strLinesCmn = strCmn.split("\n");
				if(strLinesCmn.length > 0) {

					for(int idx = 0; idx < strLinesCmn.length; idx++) {

						if(strLinesCmn[idx].indexOf(strPrefix) == 0) {

							strAuthCodeCmn = strLinesCmn[idx].substring(strPrefix.length());
							if(strAuthCodeCmn.trim().length() == 0) {
								strAuthCodeCmn = null;
							}

							nCmnCodeLine = idx;
							break;
						}
					}
				}
			}

			if(strLinesCmn != null && strLinesCmn.length > 0) {

				if (checkPattern(strLinesCmn[0])) {
					strId = strLinesCmn[0];
				}
				else
				{
					strLinesCmn[0] = "";
					bSaveCmn = true;
				}
			}

			if(strLinesApp != null && strLinesApp.length > 0) {

				if (!checkPattern(strLinesApp[0])) {
					strLinesApp[0] =  "";
					bSaveApp = true;
				}
				else if (strId == null)
				{
					strId = strLinesApp[0];
				}
			}

			if (strId == null)
			{
				strId = "";
			}

			if (strLinesCmn == null || strLinesCmn.length == 0) {

				strLinesCmn = new String[1];
				strLinesCmn[0] = strId;
			}
			else
			{
				strLinesCmn[0] = strId;
			}

			if (strLinesApp == null || strLinesApp.length == 0)
			{
				strLinesApp = new String[1];
				strLinesApp[0] = strId;
			}
			else
			{
				strLinesApp[0] = strId;
			}

			// `strAuthCode` stays null when the two codes differ or when the app area has none.
			// Either case makes the app area take the common code below.
			if(strAuthCodeApp != null && strAuthCodeCmn != null) {
				if(strAuthCodeApp.compareTo(strAuthCodeCmn) != 0) {
					// 不一致の場合は共通領域の認証コードを優先する
					bSaveApp = true;
				}
				else {
					strAuthCode = strAuthCodeApp;
				}
			}
			else {
				strAuthCode = strAuthCodeApp;
			}

			// Neither area holds a code for this package.
			if(strAuthCodeApp == null && strAuthCodeCmn == null) {
				return new String[] {null, null, null};
			}

			if(strAuthCode == null) {
				if(nAppCodeLine > 0) {
					strLinesApp[nAppCodeLine] = strPrefix + strAuthCodeCmn;
				}
				bSaveApp = true;
			} else {
				if(strAuthCodeCmn == null) {
					// If the common area lacks the code, the app code is copied there and becomes
					// the value returned.
					if(nCmnCodeLine > 0) {
						strLinesCmn[nCmnCodeLine] = strPrefix + strAuthCode;
					}
					strAuthCodeCmn = strAuthCode;
					bSaveCmn = true;
				}						
			}

			String[] aryCodeId;
			// Fields are auth code, Google ID and Facebook ID. Empty fields are kept, so "A\t\t"
			// yields three elements, while a value with no tab yields three with two nulls.
			if(strAuthCodeCmn.indexOf('\t') < 0) {
				aryCodeId = new String[] {strAuthCodeCmn, null, null};
			} else {
				aryCodeId = strAuthCodeCmn.split("\t", -1);
			}

			// Return codes from both saves are ignored, so a failed write-back still returns the
			// fields.
			if(bSaveApp) {

				StringBuffer sb = new StringBuffer();
				for(String s : strLinesApp) {
					sb.append(s).append("\n");
				}

				if (nAppCodeLine == 0) {
					sb.append(strPrefix).append(strAuthCodeCmn).append("\n");
				}

				saveData(context, null, false, sb.toString());
			}

			if(bSaveCmn) {

				StringBuffer sb = new StringBuffer();
				for(String s : strLinesCmn) {
					sb.append(s).append("\n");
				}

				if (nCmnCodeLine == 0) {
					sb.append(strPrefix).append(strAuthCodeCmn).append("\n");
				}

				saveData(context, null, true, sb.toString());
			}

			return aryCodeId;
		} 
		catch(Exception ex) 
		{
			throw ex;
		} 
	}

	static void setAuthCode(Context context, String strAuthCode) throws Exception {
		// Stores the code with empty Google and Facebook fields.
		setAuthCode(context, strAuthCode, null, null);
	}

	static void setAuthCode(Context context, String strAuthCode,String strGoogleId,String strFacebookId) throws Exception {

		String strApp = null;
		String strCmn = null;
		String[] strLinesApp = null;
		String[] strLinesCmn = null;

		Logger.warning(TAG, "setAuthCode authCode = ****");

		try {

			// Only the auth code is checked against the pattern. The Google and Facebook IDs are
			// stored as given, apart from null becoming "".
			if(strAuthCode == null || strAuthCode.trim().length() == 0) {
				throw new IllegalArgumentException("authCode is null");
			}

			if (!checkPattern(strAuthCode))
			{
				throw new IllegalArgumentException("authCode is error");
			}

			if(strGoogleId == null) {
				strGoogleId = "";
			}

			if(strFacebookId == null) {
				strFacebookId = "";
			}
			// Missing Google or Facebook IDs become empty fields, e.g. ("X", null, "F1") gives
			// "X\t\tF1".
			String strLine = String.format("%s\t%s\t%s", strAuthCode,strGoogleId,strFacebookId);
			Logger.debug(TAG, "setAuthCode strLine = ****");


			String strPrefix = context.getPackageName() + "=";

			int nAppCodeLine = 0;
			int nCmnCodeLine = 0;

			strApp = SgpUtility.loadData(context, null, false);

			if((strApp != null) && (strApp.length() > 0)) {

				strLinesApp = strApp.split("\n");
				if(strLinesApp.length > 0) {

					for(int idx = 0; idx < strLinesApp.length; idx++) {

						if(strLinesApp[idx].indexOf(strPrefix) == 0) {

							// An existing line for this package is replaced in place, so other
							// packages' lines and their order are kept.
							strLinesApp[idx] = strPrefix + strLine;
							nAppCodeLine = idx;
							break;
						}
					}
				}
			}

			strCmn = SgpUtility.loadData(context, null, true);

			if((strCmn != null) && (strCmn.length() > 0)) {

				strLinesCmn = strCmn.split("\n");
				if(strLinesCmn.length > 0) {

					for(int idx = 0; idx < strLinesCmn.length; idx++) {

						if(strLinesCmn[idx].indexOf(strPrefix) == 0) {

							strLinesCmn[idx] = strPrefix + strLine;
							nCmnCodeLine = idx;
							break;
						}
					}
				}
			}

			if(strLinesApp == null || strLinesApp.length == 0) {
				if(strLinesCmn != null && strLinesCmn.length > 0) {
					strLinesApp = new String[1];
					strLinesApp[0] = strLinesCmn[0];
				} else {
					throw new Exception("termId not found");
				}
			} else {

				if(strLinesCmn == null || strLinesCmn.length == 0) {
					strLinesCmn = new String[1];
					strLinesCmn[0] = strLinesApp[0];
				} else {
					strLinesApp[0] = strLinesCmn[0];
				}
			}

			StringBuffer sb = new StringBuffer();
			for(String s : strLinesApp) {
				sb.append(s).append("\n");
			}

			// No line was replaced, so the new code is appended after the existing lines.
			if(nAppCodeLine == 0) {
				sb.append(strPrefix).append(strLine).append("\n");
			}

			int nRetApp = saveData(context, null, false, sb.toString());

			sb = new StringBuffer();
			for(String s : strLinesCmn) {
				sb.append(s).append("\n");
			}

			if(nCmnCodeLine == 0) {
				sb.append(strPrefix).append(strLine).append("\n");
			}

			Logger.info(TAG, "setAuthCode saveData");
			int nRet = saveData(context, null, true, sb.toString());
			// As in `setTermId`, the common area is written even if the app write failed, and both
			// codes are reported together.
			if(nRetApp != 0 || nRet != 0) {
				throw new IOException(String.format(Locale.US, "saveData [%d][%d]", nRetApp, nRet));
			}
		} 
		catch(Exception ex) 
		{
			throw ex;
		} 
	}

	/**
	 * The native routines take the area flag and version number as passed in. Callers treat a
	 * return of 0 as success.
	 */
	private static native int nativeWriteFile(Context context, String filename, boolean isCommon, int version, String buf);
	private static native String nativeReadFile(Context context, String filename, boolean isCommon, int version);
	private static native int nativeDeleteFile(Context context, String filename, boolean isCommon, int version);
	private static native int nativeCheckNT(Context context);
}
