package fenvifen.example.webtygo;

/**
 * 功能：校验回调
 */

public interface CheckCallback {
	public void rePluginUpdate(int oldVerCode,String apkurl);
	/**
	 * 进行原生下载
	 * @param apkurl 下载 地址
	 */
	public void downLoad(String apkurl);
	
	/**
	 * 页面跳转
	 * @param webUrl 地址
	 */
	public void goToWeb(String webUrl);
	
	/**
	 * Handles the remaining responses. DownloadActivity decides from webUrl and stored flags.
	 */
	public void otherResponse(int forceVersion,String apkurl,String webUrl);
}
