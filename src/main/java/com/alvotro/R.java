package com.alvotro;

public final class R {
	private R() {	}

	public static final class string {
		private string() {	}

		public static final int app_name = 2131427338;
		public static final int hello = 2131427399;
	}

	public static final class layout {
		private layout() {	}

		public static final int main = 2131296277;
	}

	public static final class drawable {
		private drawable() {	}

		public static final int ic_launcher = 2131099705;
	}
}
