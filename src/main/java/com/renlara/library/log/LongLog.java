/*
 * Android logging helper that stays silent until enabled, then breaks each message into blocks of
 * at most 3500 characters. Each level method and syso runs split first, then emits either one
 * block under the plain tag or several blocks under indexed tags. getObjectString renders an
 * object's declared fields by reflection. file overwrites log.txt in external storage.
 */
package com.renlara.library.log;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LongLog {

	/**
	 * Starts false, so every level method and syso drop messages until setLogAllowed(true) is
	 * called.
	 */
	private static boolean mIsLogAllowed = false;

	/**
	 * 设置是否允许日志输出
	 */
	public static void setLogAllowed(boolean isAllow) {
		mIsLogAllowed = isAllow;
		// Logged whether or not output is being enabled, so turning logging off is still reported.
		Log.w("LongLog", "Long log..." + (isAllow ? "opened" : "closed"));
	}

	/**
	 * 获得当前日志打印的状态
	 */
	public static boolean isLogAllow() {
		return mIsLogAllowed;
	}

	public static void d(String tag, String message) {
		if (mIsLogAllowed) {
			// split never returns an empty list, because null and empty messages become one
			// placeholder block, so get(0) below cannot fail.
			List<String> longblock = split(message, 3500);
			// One block keeps the caller's tag; several blocks get tags like "tag[0]", "tag[1]" so
			// the pieces can be put back in order.
			if (longblock.size() == 1) {
				Log.d(tag, longblock.get(0));
			} else {
				for (int i = 0; i < longblock.size(); i++) {
					Log.d(tag + "[" + i + "]", longblock.get(i));
				}
			}
		}
	}

	public static void i(String tag, String message) {
		if (mIsLogAllowed) {
			List<String> longblock = split(message, 3500);
			if (longblock.size() == 1) {
				Log.i(tag, longblock.get(0));
			} else {
				for (int i = 0; i < longblock.size(); i++) {
					Log.i(tag + "[" + i + "]", longblock.get(i));
				}
			}
		}
	}

	public static void v(String tag, String message) {
		if (mIsLogAllowed) {
			List<String> longblock = split(message, 3500);
			if (longblock.size() == 1) {
				Log.v(tag, longblock.get(0));
			} else {
				for (int i = 0; i < longblock.size(); i++) {
					Log.v(tag + "[" + i + "]", longblock.get(i));
				}
			}
		}
	}

	public static void w(String tag, String message) {
		if (mIsLogAllowed) {
			List<String> longblock = split(message, 3500);
			if (longblock.size() == 1) {
				Log.w(tag, longblock.get(0));
			} else {
				for (int i = 0; i < longblock.size(); i++) {
					Log.w(tag + "[" + i + "]", longblock.get(i));
				}
			}
		}
	}

	public static void e(String tag, String message) {
		if (mIsLogAllowed) {
			List<String> longblock = split(message, 3500);
			if (longblock.size() == 1) {
				Log.e(tag, longblock.get(0));
			} else {
				for (int i = 0; i < longblock.size(); i++) {
					Log.e(tag + "[" + i + "]", longblock.get(i));
				}
			}
		}
	}

	public static void syso(String tag, String message) {
		if (mIsLogAllowed) {
			List<String> longblock = split(message, 3500);
			if (longblock.size() == 1) {
				// A single block is printed without its tag; only multi-block output carries the
				// tag and index header.
				System.out.println(longblock.get(0));
			} else {
				for (int i = 0; i < longblock.size(); i++) {
					System.out.println("Long log>" + tag + "[" + i + "]\n" + longblock.get(i));
				}
			}
		}
	}

	/**
	 * 将目标字符串按时指定长度拆分到字符串集合里返回<br>
	 * 注意：所有换行符将被替换为空字符<br>
	 */
	public static List<String> split(String raw, int len) {
		List<String> blocks = new ArrayList<String>();
		if (len <= 0)
			len = 0;
		// Null and empty input each produce one descriptive text block instead of an empty list.
		if (raw == null) {
			blocks.add("null");
		} else if (raw.length() == 0) {
			blocks.add("[empty string,length 0]");
		} else {
			// Newlines are removed before measuring, so block boundaries count only the remaining
			// characters.
			raw = raw.replaceAll("\n", "");
			int cur = 0;
			// Takes full blocks while one more still fits. Example with len 3500 and 8000
			// characters: blocks 0–3500 and 3500–7000 fit, but 7000+3500 exceeds 8000, so the loop
			// stops at cur 7000.
			while (cur + len - raw.length() <= 0) {
				String ch = raw.substring(cur, cur + len);
				blocks.add(ch);
				cur = cur + len;
			}
			// The tail after the last full block, here 1000 characters. It is skipped when the
			// length is an exact multiple of len.
			String ch = raw.substring(cur, raw.length());
			if (ch.length() > 0)
				blocks.add(ch);
		}
		return blocks;
	}

	/**
	 * 如果目标对象不为空，则获得该对象包含的所有属性和属性值
	 * @param obj 如果该对象为null，则返回"null"
	 */
	@SuppressWarnings("unchecked")
	public static String getObjectString(Object obj) {
		StringBuilder sb = new StringBuilder();
		if (obj != null) {
			Class clazz = obj.getClass();
			// getDeclaredFields covers only the runtime class itself, so inherited fields are not
			// included.
			Field fs[] = clazz.getDeclaredFields();
			for (Field f : fs) {
				f.setAccessible(true);
				// A field that cannot be read is skipped after its stack trace is printed; the
				// remaining fields are still appended.
				try {
					sb.append("[\"" + f.getName() + "\":" + f.get(obj) + "]");
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		} else {
			sb.append("null");
		}
		return sb.toString();
	}

	/**
	 * Not gated by the log switch; only its two status messages go through d and are dropped while
	 * logging is off.
	 */
	public static void file(String tag, String msg) {
		try {
			File sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
			if (sdDir != null) {
				d("OOOOO", "file log start");
				File file = new File(sdDir, "log.txt");
				// Opened without append, so every call replaces log.txt with msg alone; closed even
				// when the write fails.
				try (BufferedWriter bw = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(file)))) {
					bw.write(msg);
					bw.flush();
				}
				// Reached only when the write did not throw; any exception jumps to the catch
				// below instead.
				d("OOOOO", "file log succeed");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
