/*
 * Enumerates download failure kinds, each pairing a user-facing message with an integer code
 * running 0 to 14 in declaration order. Both fields are public and have setters. Any caller can
 * therefore change a constant's message or code at runtime. Because constants are shared, such a
 * change is seen everywhere, including in every DownloadException built from it.
 */
package com.renlara.library.downloader.exception;

public enum Error {
	USER_SOTP("用户停止",0),
	
	
	
	ERROR_SERVICE("无法连接服务器",1),
	ERROR_UNKNOWN_TOTAL_SIZE("无法获取文件长度",2),
	ERROR_FILE_POSITION_OVER_RANGE("文件超出范围",3),
	ERROR_NOT_ENOUGH_SPACE("储存空间不足",4),
	ERROR_UNREADABLE_FILE_BLOCK("文件读取异常",5),
	ERROR_NETWORK_DISCONNECTED("网络断开",6),
	ERROR_IOEXCEPTION("网络不给力",7),
	ERROR_UNKNOWN("未知错误",8),
	ERROR_PARAM_NULL_POINTER("参数不能为空",9),
	ERROR_FILE_RENAME_FAILED("文件重命名失败",10),
	ERROR_FILE_LENGTH("错误的文件长度",11),
	ERROR_FILE_EXISTS("文件已经存在",12),
	ERROR_TASK_EXITSTS("下载任务已经存在",13),
	ERROR_ONLY_WIFI("只允许在WIFI状态下载",14),
    ;
	public String message;
	public int code;
	
	/**
	 * Codes are given explicitly instead of using ordinal(), so reordering the constants keeps
	 * each code.
	 */
	Error(String message,int code){
		this.message=message;
		this.code=code;
	}

	/**
	 * 获取 message
	 * @return message 返回 message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 设置 message
	 * @param message 要设置的 message
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	
}
