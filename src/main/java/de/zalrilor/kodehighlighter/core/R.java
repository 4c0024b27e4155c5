package de.zalrilor.kodehighlighter.core;

/**
 * Resource ids of the library's string resources.
 */
public final class R {

	private R() {
	}

	public static final class string {

		public static final int app_name = 0x7f11001d;

		public static final int define_kodehighlighter = 0x7f110046;

		public static final int library_kodehighlighter_classPath = 0x7f110065;

		public static final int library_kodehighlighter_libraryDescription = 0x7f110067;

		public static final int library_kodehighlighter_libraryName = 0x7f110068;

		public static final int library_kodehighlighter_libraryVersion = 0x7f110069;

		public static final int library_kodehighlighter_repositoryLink = 0x7f11006c;

		public static final int library_kodehighlighter_author = 0x7f110063;

		public static final int library_kodehighlighter_authorWebsite = 0x7f110064;

		public static final int library_kodehighlighter_libraryWebsite = 0x7f11006a;

		public static final int library_kodehighlighter_licenseId = 0x7f11006b;

		public static final int library_kodehighlighter_isOpenSource = 0x7f110066;

		private string() {
		}

	}
}
