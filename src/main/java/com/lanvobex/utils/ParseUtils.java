package com.lanvobex.utils;

public abstract class ParseUtils {

	/**
	 * Parses integer value in specified Radix.
	 * @param s
	 * @param from the beginning character index, inclusive
	 * @param to the number of characters to parse, or negative to stop at the first non-digit character
	 * @param radix from 2..36
	 * @param defaultIfParseError
	 * @param stoppedAt will be set to the index of last parsed character, exclusive
	 * @return the integer represented by the string, or the specified default value if parsing is not successful.
	 */
	public static int parseIntAt(String s, int from, int to, int radix, int defaultIfParseError, int[] stoppedAt) {
		if(s==null||radix<2||radix>36) {
			return defaultIfParseError;
		}

		int i, length=s.length();
		if((i=from)<0||i>=length) return defaultIfParseError;

		// A non-negative count narrows the end to from+to. If from+to runs past the string,
		// parsing runs to the string end.
		if(to>=0&&i+to<=length) {
			length=i+to;
		}
		if(i>=length) return defaultIfParseError;

		int result=0;
		int digit;

		int limit;
		final int multmin;
		final int i0;
		boolean negative=false;
		char firstChar;

		{
			firstChar=s.charAt(i);

			// Handle minus sign, if present
			if(firstChar<'0') {// Assume we have minus or plus sign.
				if(firstChar=='-') {
					negative=true;
					limit=Integer.MIN_VALUE;
				} else if(firstChar=='+') {
					limit=-Integer.MAX_VALUE;
				} else {
					return defaultIfParseError;
				}

				// If result is below multmin, the next multiply by radix would pass limit. For
				// radix 10 and limit -2147483647, multmin is -214748364.
				multmin=limit/radix;
				// A sign with no digit after it is a parse error.
				if(length==++i) {
					return defaultIfParseError;
				}

				firstChar=s.charAt(i);
			} else {
				limit=-Integer.MAX_VALUE;
				multmin=limit/radix;
			}
			i0=i;

			while(i<length) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit=Character.digit(firstChar, radix);
				if(digit<0) {
					// With a fixed count every character must be a digit. Otherwise parsing stops
					// at the first non-digit, provided at least one digit was read.
					if(to>=0||i<=i0) {
						return defaultIfParseError;
					} else {
						break;
					}
				}
				if(result<multmin) { // (negation will overflow)
					return defaultIfParseError;
				} else {
					result*=radix; // checking against min is same as
					// checking neg -max with pos max etc
					if(result<limit+digit) { // result isn't big enough to negate without
						// overflowing
						return defaultIfParseError;
					} else {
						result-=digit; // subtract in this order to not overflow
					}
				}

				if(++i<length) {
					firstChar=s.charAt(i);
				}
			}
		}

		// stoppedAt gets the index just after the last digit, e.g. 3 for "123abc" from 0.
		if(stoppedAt!=null&&stoppedAt.length>0) {
			stoppedAt[0]=i;
		}

		// Only a '-' sign keeps the negative result, so "-2147483648" parses while "2147483648"
		// fails.
		return negative?result:-result;
	}

	public static int parseInt(String s, int from, int to, int radix, int defaultIfParseError) {
		return parseIntAt(s, from, to, radix, defaultIfParseError, null);
	}

	/**
	 * Parses a hex color value prefixed with hash (e.g. '#4D3').
	 * 3, 4, 6 or 8 digit format is accepted, 3 or 4 digit format corresponds to RGB or ARGB with each digit value multiplied by 17, e.g.
	 * '#F10' produces AARRGGBB 0xFFFF1100
	 * @param parseFailReturnValue value to return if the string is invalid
	 * @param rgbStr Hexadecimal number with # prefix
	 * @return the numeric value
	 */
	public static int parseColor(int parseFailReturnValue, String rgbStr) {
		if(TUtils.isEmpty(rgbStr)) return parseFailReturnValue;

		int offset=0;
		final int DEFAULT_A=0xFF000000;
		// Signs are rejected here because parseLongAt would accept them.
		if(rgbStr.length()<2||rgbStr.charAt(offset++)!='#'||rgbStr.charAt(offset)=='-'||rgbStr.charAt(offset)=='+') {
			return parseFailReturnValue;
		}

		// Long.MAX_VALUE marks a failed parse. A negative count lets parsing stop at the first
		// non-hex character.
		long rgb=parseLongAt(rgbStr, offset, -1, 16, Long.MAX_VALUE, null);
		// Zero returns before the length checks, except with 3 or 6 digits, which give opaque black
		// like any other RGB value.
		if(rgb==0&&rgbStr.length()!=4&&rgbStr.length()!=7) return 0;
		if(rgb==Long.MAX_VALUE||rgb>0xffff_ffffl||rgb<0) {// out of range
			return parseFailReturnValue;
		}

		int colorRGB=(int)rgb;

		if(rgbStr.length()==4) { // 3 digit
			int A=0xFF<<24;
			int R=colorRGB>>8&0xF;
			int G=colorRGB>>4&0xF;
			int B=(colorRGB&0xF);

			// Each digit is doubled into a byte: "#F10" gives FF, 11, 00, so 0xFFFF1100.
			return A|((R|(R<<4))<<16)|((G|(G<<4))<<8)|((B|(B<<4)));

		} else if(rgbStr.length()==5) { // 4 digit
			int A=colorRGB>>12&0xF;
			int R=colorRGB>>8&0xF;
			int G=colorRGB>>4&0xF;
			int B=(colorRGB&0xF);

			return (A|(A<<4))<<24|((R|(R<<4))<<16)|((G|(G<<4))<<8)|((B|(B<<4)));

		} else if(rgbStr.length()==7) { // 6 digit
			// Six digits get opaque alpha: "#102030" gives 0xFF102030.
			return DEFAULT_A|colorRGB;

		} else if(rgbStr.length()==9) { // 8 digit
			return colorRGB;

		} else {
			return parseFailReturnValue;
		}

	}

	/**
	 * Returns the first non-whitespace index, or the string length if there is none. A negative
	 * from counts as 0.
	 */
	public static int skipLeadingWhitespace(int from, String str) {
		if(from<0) from=0;

		int i=from, l=str.length();
		for(; i<l; i++) {
			if(!Character.isWhitespace(str.charAt(i))) {
				break;
			}
		}
		return i;
	}

	/**
	 * Parses a double value, also accepting NaN, Infinity and Inf.
	 * @param str String
	 * @param from start
	 * @param to the number of characters to parse, or negative to allow trailing characters
	 * @param defaultValue default
	 * @param stoppedAt will be set to the index after the parsed value
	 * @return double
	 */
	public static double parseDoubleAt(String str, int from, int to, double defaultValue, final int[] stoppedAt) {
		if(str==null) return defaultValue;

		int length=str.length();
		if(to>=0&&from+to<=length) {
			length=from+to;
		}
		// length now counts the characters available from from onward.
		length-=from;
		if(length==0) return defaultValue;

		int p=from;
		double sign=1.0d;
		double result=0.0d;
		int c;
		boolean haveInt;

		c=str.charAt(p);
		if(c=='+') {
			p++;
			length--;
		} else if(c=='-') {
			p++;
			length--;
			sign=-1.0d;
		}

		// Keywords match in any case and take the sign, so "-inf" gives negative infinity.
		if(length>=3
		   &&(str.charAt(p)=='n'||str.charAt(p)=='N')
		   &&(str.charAt(p+1)=='a'||str.charAt(p+1)=='A')
		   &&(str.charAt(p+2)=='n'||str.charAt(p+2)=='N')) {
			result=Double.NaN;
			p+=3;

		} else if(length>=8
				  &&(str.charAt(p)=='i'||str.charAt(p)=='I')
				  &&(str.charAt(p+1)=='n'||str.charAt(p+1)=='N')
				  &&(str.charAt(p+2)=='f'||str.charAt(p+2)=='F')
				  &&(str.charAt(p+3)=='i'||str.charAt(p+3)=='I')
				  &&(str.charAt(p+4)=='n'||str.charAt(p+4)=='N')
				  &&(str.charAt(p+5)=='i'||str.charAt(p+5)=='I')
				  &&(str.charAt(p+6)=='t'||str.charAt(p+6)=='T')
				  &&(str.charAt(p+7)=='y'||str.charAt(p+7)=='Y')) {
			result=Double.POSITIVE_INFINITY;
			p+=8;

		} else if(length>=3
				  &&(str.charAt(p)=='i'||str.charAt(p)=='I')
				  &&(str.charAt(p+1)=='n'||str.charAt(p+1)=='N')
				  &&(str.charAt(p+2)=='f'||str.charAt(p+2)=='F')) {
			result=Double.POSITIVE_INFINITY;
			p+=3;

		} else {
			// gather up all the digits

			for(haveInt=false; length>0; length--, p++) {
				c=str.charAt(p);
				if(c>='0'&&c<='9') {
					result*=10.0;  //the logic is, if we have another digit, scale the current
					result+=(c-'0');// result to the left and add the new digit in the ones place
					haveInt=true;
				} else {
					break;
				}
			}
			boolean haveDecimal=false;

			if(length>0&&(c=str.charAt(p))=='.') {
				p++;
				length--;
				double dec=0d;
				int pow=0;

				for(; length>0; length--, p++) {
					c=str.charAt(p);
					if(c>='0'&&c<='9') {
						dec*=10.0;
						dec+=(c-'0');
						pow++;

					} else {
						break;
					}
				}

				if(pow>0) {
					// Fraction digits are read as an integer and then scaled: "12.34" gives dec 34
					// and pow 2, so 0.34 is added.
					result+=dec*Math.pow(10.0, -pow);
					haveDecimal=true;
				}
			}

			// A lone "." or a bare exponent such as "e5" has neither part.
			if(!(haveInt||haveDecimal)) { // didn't have either an integer or a decimal
				return defaultValue;
			}

			// try to read in the exponent
			if(length>0&&((c=str.charAt(p))=='e'||c=='E')) {
				p++;
				length--;
				if(length>0) {
					boolean negativeExp=false;
					if((c=str.charAt(p))=='+') {
						p++;
						length--;
					} else if(c=='-') {
						p++;
						length--;
						negativeExp=true;
					}

					// now get the exponent to be added
					int exp=0;
					for(; length>0; length--, p++) {
						c=str.charAt(p);
						if(c>='0'&&c<='9') {
							exp*=10;
							exp+=(c-'0');
						} else {
							break;
						}
					}
					if(negativeExp) exp=-exp;

					// For exp -310 the else branch multiplies by 1e-10 and then by 1e-300.
					if(exp>-300) {
						result*=Math.pow(10d, exp);
					} else {
						// Split the scaling to avoid underflow of the power itself
						result*=Math.pow(10d, exp+300);
						result*=1e-300;
					}
				}
			}

			// With a fixed count every character must be consumed, so "1.5x" with to=4 fails.
			if(to>=0&&length>0) {
				return defaultValue;
			}
		}

		if(stoppedAt!=null&&stoppedAt.length>0) {
			stoppedAt[0]=p;
		}

		result*=sign;

		return result;

	}

	/**
	 * Unlike skipLeadingWhitespace, returns -1 when pos is not on whitespace, and the length when
	 * pos is at or past the end.
	 */
	public static int skipWhitespaceAt(int pos, String text) {
		if(pos<0) pos=0;

		int length = text.length();
		if(pos>=length) return length;

		if(!Character.isWhitespace(text.charAt(pos))) return -1;

		for(++pos; pos<length; pos++) {
			if(!Character.isWhitespace(text.charAt(pos))) return pos;
		}

		return pos;
	}

	public static long parseLongAt(String s, int from, int to, int radix, long defaultIfParseError, int[] stoppedAt) {
		if(s==null||radix<2||radix>36) {
			return defaultIfParseError;
		}

		int i, length=s.length();
		if((i=from)<0||i>=length) return defaultIfParseError;

		if(to>=0&&i+to<=length) {
			length=i+to;
		}
		if(i>=length) return defaultIfParseError;

		long result=0;
		int digit;

		long limit;
		final long multmin;
		final int i0;
		boolean negative=false;
		char firstChar;

		{
			firstChar=s.charAt(i);

			// Handle minus sign, if present
			if(firstChar<'0') {// Assume we have minus or plus sign.
				if(firstChar=='-') {
					negative=true;
					limit=Long.MIN_VALUE;
				} else if(firstChar=='+') {
					limit=-Long.MAX_VALUE;
				} else {
					return defaultIfParseError;
				}

				multmin=limit/(long)radix;
				if(length==++i) {
					return defaultIfParseError;
				}

				firstChar=s.charAt(i);
			} else {
				limit=-Long.MAX_VALUE;
				multmin=limit/(long)radix;
			}
			i0=i;

			while(i<length) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit=Character.digit(firstChar, radix);
				if(digit<0) {
					if(to>=0||i<=i0) {
						return defaultIfParseError;
					} else {
						break;
					}
				}
				if(result<multmin) { // (negation will overflow)
					return defaultIfParseError;
				} else {
					result*=(long)radix; // checking against min is same as
					// checking neg -max with pos max etc
					if(result<limit+(long)digit) { // result isn't big enough to negate without
						// overflowing
						return defaultIfParseError;
					} else {
						result-=(long)digit; // subtract in this order to not overflow
					}
				}

				if(++i<length) {
					firstChar=s.charAt(i);
				}
			}
		}

		if(stoppedAt!=null&&stoppedAt.length>0) {
			stoppedAt[0]=i;
		}

		return negative?result:-result;
	}

	public static long parseLong(String s) {
		// The count is the whole length, so any non-digit fails. Null or empty input gives 0.
		return parseLongAt(s, 0, s!=null?s.length():-1, 10, 0, null);
	}
}
