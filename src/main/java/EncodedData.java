/**
 * Integer tables held as interface constants and shared by any implementing class.
 */
public interface EncodedData {
	int encodedBlobA[] = new int[]{
			-113, -107, -102, -104, -116, -125, -117, -54, -125, -126,
			-123, -123, -113, -60, -114, -126, -75, -75, -67, -69, -69
	};

	int encodedBlobB[] = new int[]{
			-122, -123, -102, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122
	};

	int encodedBlobC[] = new int[]{
			-109, -116, -102, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122
	};

	int encodedBlobD[] = new int[]{
			-113, -107, -102, -104, -116, -125, -117, -54, -125, -126,
			-123, -123, -113, -60, -114, -126
	};

	int encodedBlobE[] = new int[]{
			-109, -116, -102, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122
	};

	int encodedBlobF[] = buildBlobF();

	int encodedBlobG[] = buildBlobG();

	int encodedBlobH[] = new int[]{
			-118, -48, -119, -120, -117, -117, -107, -54, -108, -121, -120
	};

	int encodedBlobI[] = new int[]{
			-122, -123, -102, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122
	};

	/**
	 * Returns only the second array; the first local array is built and then discarded.
	 */
	static int[] buildBlobF() {
		int base[] = new int[]{
				-104, -105, -49, -120, -121, -118, -118, -108, -55, -109,
				-122, -121, -71, -71, -63, -67, -65
		};
		int delta[] = new int[]{
				-118, -107, -103, -50, -121, -122, -119, -119, -109, -56, -110, -123, -122
		};
		return delta;
	}

	/**
	 * Same shape as buildBlobF: only the second array is returned.
	 */
	static int[] buildBlobG() {
		int base[] = new int[]{
				-105, -118, -119, -116, -63, -53, -54, -127, -106, -122,
				-57, -128, -129, -126, -126, -116, -63, -117, -130, -129,
				-68
		};
		int delta[] = new int[]{
				-98, -102, -121, -109, -120, -107, -53, -124, -125, -122,
				-122, -112, -59, -113, -125
		};
		return delta;
	}
}
