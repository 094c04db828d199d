/*
 * Feeds y = 3x + 7 for 400 random x into SimpleLinearRegression and retracts each point 30 steps
 * later. The final predictor therefore covers exactly the last 30 points and must reproduce the
 * line exactly.
 */
package com.alrivo.analytics.regressions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import org.junit.jupiter.api.Test;

class SlidingRegressionTest {
	@Test
	void slidingWindowFitsLine() {
		SimpleLinearRegression agg = new SimpleLinearRegression();
		Random rnd = new Random(7);
		double[] xs = new double[400];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = rnd.nextDouble() * 100;
			agg.incAggValue(3 * xs[i] + 7, xs[i]);
			// From i = 30 onward one old point leaves for each new one, so the window stays at 30
			// points.
			if (i >= 30)
				agg.decAggValue(3 * xs[i - 30] + 7, xs[i - 30]);
			// Three points are not yet enough for a ready predictor.
			if (i == 2)
				assertFalse(LeastSquares.IS_PREDICTOR_READY(agg.getAggValue()));
		}
		LeastSquaresPredictor p = agg.getAggValue();
		assertEquals(30, LeastSquares.TRAINING_SET_SIZE(p));
		assertEquals(3 * 55.5 + 7, LeastSquares.PREDICT(p, 55.5).predictedValue, 1e-6);
		assertEquals(1.0, LeastSquares.COEFFICIENT_OF_DETERMINATION(p), 1e-9);
		assertThrows(RuntimeException.class, () -> LeastSquares.PREDICT(p, 1.0, 2.0));
	}
}
