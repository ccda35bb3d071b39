/*
 * Maps an hour to the raw sound resource id that announces it. Four methods each pick from their
 * own family of twelve hourly clips (k, e, m and w) by switching on the hour. Three methods ignore
 * the hour and return one fixed clip. No state is kept, so the caller decides which method to use.
 */
package kr.or.pridazo.ontimealarm;

public class HourMedia {

	/**
	 * Action string exposed as a constant; nothing in this class reads it.
	 */
	public static final String ACTION = "kr.or.pridazo.ontimealarm.action.ALARM";

	/**
	 * The hour is read as 0 to 11. 0 gives k12 and 2 to 11 give the clip with the same number. 1
	 * and any value outside 0 to 11 fall to the k1 default, so 13 also returns k1.
	 */
	public static int getHourVal_0(int hour) {
		int res_id = R.raw.k1;

		switch (hour) {
		case 0:
			res_id = R.raw.k12;
			break;
		case 2:
			res_id = R.raw.k2;
			break;
		case 3:
			res_id = R.raw.k3;
			break;
		case 4:
			res_id = R.raw.k4;
			break;
		case 5:
			res_id = R.raw.k5;
			break;
		case 6:
			res_id = R.raw.k6;
			break;
		case 7:
			res_id = R.raw.k7;
			break;
		case 8:
			res_id = R.raw.k8;
			break;
		case 9:
			res_id = R.raw.k9;
			break;
		case 10:
			res_id = R.raw.k10;
			break;
		case 11:
			res_id = R.raw.k11;
			break;
		default:
			break;
		}
		return res_id;
	}

	/**
	 * Same mapping over the e clips: 0 gives e12, 7 gives e7, and both 1 and 15 give e1.
	 */
	public static int getHourVal_1(int hour) {
		int res_id = R.raw.e1;

		switch (hour) {
		case 0:
			res_id = R.raw.e12;
			break;
		case 2:
			res_id = R.raw.e2;
			break;
		case 3:
			res_id = R.raw.e3;
			break;
		case 4:
			res_id = R.raw.e4;
			break;
		case 5:
			res_id = R.raw.e5;
			break;
		case 6:
			res_id = R.raw.e6;
			break;
		case 7:
			res_id = R.raw.e7;
			break;
		case 8:
			res_id = R.raw.e8;
			break;
		case 9:
			res_id = R.raw.e9;
			break;
		case 10:
			res_id = R.raw.e10;
			break;
		case 11:
			res_id = R.raw.e11;
			break;
		default:
			break;
		}
		return res_id;
	}

	/**
	 * Same mapping over the m clips, with m1 as the default.
	 */
	public static int getHourVal_2(int hour) {
		int res_id = R.raw.m1;

		switch (hour) {
		case 0:
			res_id = R.raw.m12;
			break;
		case 2:
			res_id = R.raw.m2;
			break;
		case 3:
			res_id = R.raw.m3;
			break;
		case 4:
			res_id = R.raw.m4;
			break;
		case 5:
			res_id = R.raw.m5;
			break;
		case 6:
			res_id = R.raw.m6;
			break;
		case 7:
			res_id = R.raw.m7;
			break;
		case 8:
			res_id = R.raw.m8;
			break;
		case 9:
			res_id = R.raw.m9;
			break;
		case 10:
			res_id = R.raw.m10;
			break;
		case 11:
			res_id = R.raw.m11;
			break;
		default:
			break;
		}
		return res_id;
	}

	/**
	 * Same mapping over the w clips, with w1 as the default.
	 */
	public static int getHourVal_3(int hour) {
		int res_id = R.raw.w1;

		switch (hour) {
		case 0:
			res_id = R.raw.w12;
			break;
		case 2:
			res_id = R.raw.w2;
			break;
		case 3:
			res_id = R.raw.w3;
			break;
		case 4:
			res_id = R.raw.w4;
			break;
		case 5:
			res_id = R.raw.w5;
			break;
		case 6:
			res_id = R.raw.w6;
			break;
		case 7:
			res_id = R.raw.w7;
			break;
		case 8:
			res_id = R.raw.w8;
			break;
		case 9:
			res_id = R.raw.w9;
			break;
		case 10:
			res_id = R.raw.w10;
			break;
		case 11:
			res_id = R.raw.w11;
			break;
		default:
			break;
		}
		return res_id;
	}

	/**
	 * The hour argument is unused, so every call returns bird.
	 */
	public static int getHourVal_4(int hour) {
		int res_id = R.raw.bird;

		return res_id;
	}

	/**
	 * The hour argument is unused, so every call returns frog.
	 */
	public static int getHourVal_5(int hour) {
		int res_id = R.raw.frog;

		return res_id;
	}

	/**
	 * The hour argument is unused, so every call returns wave.
	 */
	public static int getHourVal_6(int hour) {
		int res_id = R.raw.wave;

		return res_id;
	}

}
