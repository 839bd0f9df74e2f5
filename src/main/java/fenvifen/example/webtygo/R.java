package fenvifen.example.webtygo;

public final class R {
	public static final class xml {
		public static final int fileprovider_path = 0x7f0f0000;
	}
}
