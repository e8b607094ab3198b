/*
 * Shared result codes; NetReader implements this interface to use them unqualified, and responses
 * are compared against RESULT_SUCCSSED.
 */
package com.obnoren.protocol.binary.netreader;

public interface ProtocolStatus {
	//成功
	public static final int RESULT_SUCCSSED = 10000;
	//通用错误
	public static final int RESULT_COMMONERROR = 10001;
	//服务器异常
	public static final int RESULT_SEVER_RESPONSE_ERROR =-99;
	public static final int RESULT_SERVEREXCEPTION = 10002;
	//参数异常
	public static final int RESULT_PARAMERERROR = 10003;
}
