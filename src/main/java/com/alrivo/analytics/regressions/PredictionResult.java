/*
 * Holds one model prediction together with the spread needed to turn it into Student t intervals
 * and tail probabilities. The scale of the prediction error is predictorDeviation times
 * trainingError, and degreesOfFreedom selects the t distribution. Each query builds a fresh
 * commons-math TDistribution. Kryo serialization writes and reads the four fields in one fixed
 * order.
 */
package com.alrivo.analytics.regressions;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoSerializable;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.alrivo.runtime.segmentation.EnterprisePlus;

import java.io.Serializable;

import org.apache.commons.math3.distribution.TDistribution;

public class PredictionResult  implements Serializable, KryoSerializable {
	public PredictionResult(double predictedValue, double predictorDeviation,
			                double trainingError, int degreesOfFreedom) {
		this.predictedValue = predictedValue;
		this.predictorDeviation = predictorDeviation;
		this.trainingError = trainingError;
		this.degreesOfFreedom = degreesOfFreedom;
	}

	/*Returns predictedValue, lowerConfidenceBound, upperConfidenceBound. */
	@EnterprisePlus
	public double[] computeBounds(final double confidenceLevel) {
		final double tValue = computeTValue(confidenceLevel);
		// The half-width of the interval is the t quantile times the error scale; e.g. t 2.0,
		// deviation 0.5 and error 3 give 3 on either side of the prediction.
		final double deltaPrediction = tValue * predictorDeviation * trainingError;
		return new double[] {predictedValue, predictedValue-deltaPrediction, predictedValue+deltaPrediction};
	}

	@EnterprisePlus
	public double greaterThanProbability(final double threshold) {
		return 1 - lessThanProbability(threshold);
	}	
	
	@EnterprisePlus
	public double lessThanProbability(final double threshold) {
		// Standardizes the threshold with the same scale used for the bounds, so the result is the
		// t cumulative probability at that score.
		return computeProbability((threshold-predictedValue)/(predictorDeviation * trainingError));
	}	
	
	private double computeTValue(final double confidenceLevel) {
		final TDistribution tDist = new TDistribution(degreesOfFreedom);
		final double tValue;
		try {
			// Two-sided quantile: confidence 0.95 asks for the 0.975 point, which leaves 0.025 in
			// each tail.
			tValue = tDist.inverseCumulativeProbability(0.5*(1+confidenceLevel));
		} catch (Exception t) {
			throw new RuntimeException("Error in computing prediction intervals (inverse cumulative t-distribution).");
		}
		return tValue;
	}
	
	private double computeProbability(final double tValue) {
		final TDistribution tDist = new TDistribution(degreesOfFreedom);
		final double probability;
		try {
			probability = tDist.cumulativeProbability(tValue);
		} catch (Exception t) {
			throw new RuntimeException("Error in computing prediction intervals (cumulative t-distribution).");
		}
		return probability;
	}
	
	@Override
	public void write(Kryo kryo, Output output) {
		// read must consume these values in exactly this order and with the same types.
		output.writeDouble(predictedValue);
		output.writeDouble(predictorDeviation);
		output.writeDouble(trainingError);
		output.writeInt(degreesOfFreedom);
	}

	@Override
	public void read(Kryo kryo, Input input) {
		this.predictedValue = input.readDouble();
		this.predictorDeviation = input.readDouble();
		this.trainingError = input.readDouble();
		this.degreesOfFreedom = input.readInt();
	}
	
	@Override
	public String toString() {
		return "[ predictedValue: " + predictedValue + ", predictorDeviation: " + predictorDeviation + ", trainingError: " + trainingError + ", degreesOfFreedom: " + degreesOfFreedom + "]";
	}
	
	public double predictedValue = 0;
	public double predictorDeviation = 0;
	public double trainingError = 0;
	public int degreesOfFreedom = 0;
}
