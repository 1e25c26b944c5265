/*
 * Builds a random string of the given number of decimal digits and returns it parsed as an int.
 */
package kr.co.garlatro.mobile.util;

import java.util.Random;

public class RandomCodeGenerator {

	private static Random random = new Random();

	public static int generateCode(int size) {
		
		String disposableCode = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ!@#$%^&*";
		
		StringBuilder sb = new StringBuilder(size);
		
		for (int i = 0; i < size; ++i) {
			
			// 숫자(앞의 10자)만 사용
			int index = random.nextInt(10);
			sb.append(disposableCode.charAt(index));
		}
		
		// Leading zeros vanish, so "0042" gives 42.
		return Integer.parseInt(sb.toString(), 10);
	}
}
