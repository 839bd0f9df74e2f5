/*
 * Callback receiving an integer code and a URL through startMySplash.
 */
package fenvifen.example.webtygo;

public interface SplashLietener {
	void startMySplash(int code,String url);
}
