/*
 * Process-wide mutable settings kept in public static fields that screens and helpers read and
 * write directly, plus string keys for saved preferences. Nothing synchronizes access, and each
 * non-final field goes back to its initial value when the process restarts.
 */
package com.dortavan.swddc.utils;

public class Config {
    public static int historyTimeLength = 500;//路线绘制频率
    public static String AotoCheckVersion = "AOTOCHECKVERSION";
    public static String versionURL = "https://www.baidu.com";//版本检查地址
	public static int currentFragmentID;// 当前页面的是fragmentID
	public static boolean isCheckStatus = false;
	public static boolean isUserSelectedDriverType;
	public static int car_type = 1;
	public static int speed = 0;
	public static int pos_info = 1;
	public static int volume_status = 1;
	public static int alrm_status = 1;
	public static int isGotPicture = 0;//0 默认一直接收 ； 1 可以接收 ；2 不可接收；
	public static int sentive_status = 1;
	public static String FW_Version = "2.1.2";//软件版本
	public static int PulseWidth = 500;
	/**
	 * A key string, separate from the isFirstConnect flag itself.
	 */
	public static final String ISFIRSTCONNECT = "ISFIRSTCONNECT";//是否是第一次连接key值
	public static Boolean isFirstConnect = true;//是否是第一次连接
	public static String StingNumber = "01";

	public static String DriverNewDevicePassword = "DRIVERNEWDEVICEPASSWORD";
	public static String DriverNewDeviceNameTag = "DRIVERNEWDEVICENAMETAG";
	public static String DriverNewDeviceName = "Drivermate";

	public static int real_position_status = 0;//0 0x00 0　，１　０x10,    默认是两直线0，
												// 竖直线2(红)为  0X20  和 3 (绿)为0X30
	public static boolean isAutoStartGetPictureData = false;//是否自动拍照
	/**
	 * ByteUtil.saveBitmapToSD appends the timestamp straight after this value, so it must end with
	 * a slash.
	 */
	public static String imagePath = "/drivermate/";
	public static boolean isStartGetPictureData = false;//是否手动拍照
	public static int mPicButtonStatus = 0;//当程序被回收后，保存相机按钮当前的状态
	public static boolean isLoginSuccessful = false;//是否已经成功登录
}
