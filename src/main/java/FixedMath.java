/**
 * Fixed-point helpers where a long holds a value scaled by 4096 (12 fractional bits), so 1.0 is
 * 4096 and 0.5 is 2048.
 */
public final class FixedMath {

    /**
     * Quarter-wave sine scaled by 4096, indexed by whole degree 0..90; entry 30 is 2048 (0.5) and
     * entry 90 is 4096 (1.0).
     */
    private static int[] SIN_TABLE = new int[] {
    			0,    71,  142,  214,  285,  357,  428,  499,  570,  641,
            711,  781,  851,  921,  990, 1060, 1128, 1197, 1265, 1333,
           1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
           2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
           2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
           3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
           3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
           3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
           4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
           4096
    }; // sine of 0 to 90 degrees, one entry per degree

    /**
     * Private constructor.
     */
    private FixedMath() {

    }

    /**
     * Stores a fixed point value of the integer into a long
     */
    public static long fromInt( int i ) {
        // The shift is done in int arithmetic before widening, so inputs beyond about plus or
        // minus 524287 lose high bits.
        return i << 12;
    }

    /**
     * rounds fixed point to nearest value, then returns as an <code>int</code>.
     */
    public static int toInt( long i ) {
        // Adds half a unit away from zero so the truncating division rounds to nearest: 6144 (1.5)
        // becomes 2, -6144 becomes -2.
        if( i > 0 ) {
            i += 2048;
        } else if( i < 0 ) {
            i -= 2048;
        }
        return (int) (i / 4096);
    }

    /**
     * Fixed-point quotient a/b; b of zero throws ArithmeticException from the integer divide.
     */
    public static long divide( long a, long b ) {
        boolean neg = false;
        // Divisors of exactly plus or minus 1.0 and whole-number divisors skip the shifted path;
        // 8192 (2.0) divides a by 2 directly.
        if( b == 4096 ) {
            return a;
        } else if( b == -4096 ) {
            return -a;
        } else if( (b & 0xFFF) == 0 ) {
            return a / (b >> 12);
        }

        // DEAL WITH POSITIVE AND NEGATIVE NOW, WORK WITH POSITIVE ANSWER
        if( a < 0 ) {
            a = -a;
            neg = true;
        }
        if( b < 0 ) {
            b = -b;
            neg = neg ? false : true;
        }

        // PRE-SHIFT LARGE VALUES SO THE NUMERATOR STAYS IN RANGE
        int shiftby = 0;

        // Larger numerators get a bigger shift so a shifted up by (12 - shiftby) stays within a
        // long; each threshold raises the shift monotonically.
        if( a > 413695 ) {
            shiftby = 3;
        }
        if( a > 4100095 ) {
            shiftby = 4;
        }
        if( a > 8257535 ) {
            shiftby = 6;
        }
        if( a > 32833535 ) {
            shiftby = 8;
        }
        if( a > 132120575 ) {
            shiftby = 10;
        }

        // DETERMINE BEST ROUNDING UP
        if( shiftby > 0 ) {
            // The rounding term is 2 to the power shiftby, e.g. 8 for shiftby 3, added to both
            // operands before their low bits are dropped.
            int roundup = (2 << (shiftby - 1));
            a += roundup;
            b += roundup;
        }

        // DO DIVIDE -- NUMERATOR SHIFTED UP (12 - shiftby), DENOMINATOR SHIFTED DOWN BY shiftby
        long ret = ((a << (12 - shiftby)) / (b >> shiftby));

        // CONVERT SIGN BACK TO NORMAL
        if( neg ) {
            ret = -ret;
        }
        return ret;
    }

    /**
     * Fixed-point product a*b; if either operand is a whole number the product needs only one
     * shift.
     */
    public static long multiply( long a, long b ) {
        boolean neg = false;
        if( (a & 0xFFF) == 0 ) {
            return (a >> 12) * b;
        } else if( (b & 0xFFF) == 0 ) {
            return a * (b >> 12);
        }

        // DEAL WITH POSITIVE AND NEGATIVE NOW, WORK WITH POSITIVE ANSWER
        if( (a < 0 && b > 0) || (a > 0 && b < 0) ) {
            neg = true;
        }
        if( a < 0 ) {
            a = -a;
        }
        if( b < 0 ) {
            b = -b;
        }

        // PRE-SHIFT LARGE VALUES SO THE CROSS PRODUCTS STAY IN RANGE
        int shiftby = 0;

        // Larger operands get a bigger shift so the cross products keep their magnitude inside a
        // long.
        if( a > 413695 || b > 413695 ) {
            shiftby = 2;
        }
        if( a > 4100095 || b > 4100095 ) {
            shiftby = 4;
        }
        if( a > 41025535 || b > 41025535 ) {
            shiftby = 6;
        }

        // DETERMINE BEST ROUNDING UP
        if( shiftby > 0 ) {
            int roundup = (2 << (shiftby - 1));
            a += roundup;
            b += roundup;
        }

        // INTEGER PARTS PRODUCT
        long fact = ((a >> 12) * (b >> 12)) << 12;

        // FRACTIONAL AND CROSS PRODUCTS
        long accum = (((a & 0xFFF) * (b & 0xFFF)) >> 12);
        // Each cross term is pre-shifted by shiftby on both factors, so the result is shifted down
        // only by 12 - 2*shiftby to restore the scale.
        accum += (((a & 0xFFFFF000) >> shiftby) * ((b & 0xFFF) >> shiftby)) >> (12 - (shiftby << 1));
        accum += (((a & 0xFFF) >> shiftby) * ((b & 0xFFFFF000) >> shiftby)) >> (12 - (shiftby << 1));
        long ret = fact + accum;

        // A negative sum after working on magnitudes means the positive result wrapped around.
        if( ret < 0 ) {
            throw new ArithmeticException( "Overflow" );
        }

        // CONVERT SIGN BACK TO NORMAL
        if( neg ) {
            ret = -ret;
        }

        return ret;
    }

    private static long abs( long a ) {
        if( a < 0 ) {
            return -a;
        }
        return a;
    }

    /**
     * Newton iteration for the fixed-point square root; larger inputs get more iterations, up to
     * 16 above 1000.0.
     */
    public static long sqrt( long a ) {
        long iter = 8;
        if( a > 409600 ) {
            iter = 12;
        }
        if( a > 4096000 ) {
            iter = 16;
        }

        if( a < 0 ) {
            throw new ArithmeticException( "Input Error" );
        }
        if( a == 0 ) {
            return 0;
        }

        // Starting guess is (a + 1.0) / 2, which is never zero for positive a, so the divide never
        // sees a zero divisor.
        long guess = (a + 4096) >> 1;
        for( long i = 0; i < iter; i++ ) {
            guess = (guess + divide( a, guess )) >> 1;
        }
        // Prints and returns 0 rather than throwing when the iteration wraps negative.
        if( guess < 0 ) {
            System.out.println( "sqrt Overflow" );
            return 0;
        }
        return guess;
    }

    // Angle in fixed point radians, 25736 being a full turn.
    public static int sin(long a) {
		// Normalises to 0..25736; a value of exactly 25736 is kept and maps to index 360.
		while(a < 0)
			a += 25736;

		if(a > 25736)
			a = a % 25736;

		// Whole degrees: 714 fixed-point units are about 10 degrees, so a = 6434 gives i = 90.
		long i = a * 10 / 714;
		long j = 0;
		// Exact quarter turns force a zero tenth-degree fraction so the table value is returned
		// unchanged.
		if (a == 0 || a == 6434 || a == 12868 || a == 19302 || a == 25736)
			j = 0;
		else
			j = (a * 100 / 714) - (i * 10);
		
		// Folds each quadrant onto the 0..90 table, negating in the lower half.
		if (i <= 90)
			return interpolate( (int)i, (int)j );
		else if (i <= 180)
			return interpolate( (int)(180 - i), (int)j );
		else if (i <= 270)
			return -interpolate( (int)(i - 180), (int)j );
		else
			return -interpolate( (int)(360 - i), (int)j );
    }
    
    /**
     * Linear interpolation in tenths of a degree; index 90 has no next entry and returns the table
     * value.
     */
    private static int interpolate(int i, int j) {
    			if (j > 0 && j < 10 && i < 90) 
    				return SIN_TABLE[i] + ( (SIN_TABLE[i+1] - SIN_TABLE[i]) * j / 10 ); 
				else
					return SIN_TABLE[i];
    }
    
    public static int cos( long a ) {
        // Adds a quarter turn; cos(x) = sin(x + pi/2).
        return sin( a + 6435L );
    }


    public static long toDegrees(long a) 
	{
		// 12868 is pi in fixed point (half of 25736).
		return multiply( divide(a, 12868L), fromInt(180) );
	}

	public static long toRadians(long a) 
	{
		return multiply(divide(a, fromInt(180)), 12868L);
	}

	// Approximate arc cosine, using the nearest sine table entry.
	public static long acos(long value)
	{
		boolean complement = false;
		if(value < 0)
			complement = true;

		// Clamps the input to the sine range [-1.0, 1.0].
		if(abs(value) > 4096)
		 	value = 4096;

		long index = 0;
		long min = SIN_TABLE.length;

		value = abs(value);

		for(int i = 0; i < SIN_TABLE.length; i++)
		{
			long t = abs(value - SIN_TABLE[i]);
			if(t < min)
			{
				min = t; index = i;
			}
		}

		// Each table step is one degree, 6434 / 90 (about 71.5) fixed-point radians; a negative
		// input reflects the angle past a quarter turn.
		return 6434L - (complement ? -( index * 6434 / 90 ) : index * 6434 / 90);
	}

}
