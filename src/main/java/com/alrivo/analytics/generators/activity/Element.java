/*
 * A named point with one non-negative weight per dimension, kept together with its running sums so
 * a dimension can be drawn in proportion to its weight. Factory methods create random instances,
 * and the summarized variant derives its id from the rounded weights. Iteration yields the id and
 * then each weight, which is the row layout used when elements are written as CSV.
 */
package com.alrivo.analytics.generators.activity;

import com.alrivo.analytics.utilities.Functions;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

import org.apache.commons.lang3.RandomStringUtils;

public class Element implements Iterable {
    double[] propensities;
    String id;
    // Cumulative sums of the propensities, used to sample a dimension
    double[] propensityCDF;

    private Element () {}
    
    private Element (String givenId) {
        id = givenId;
    }

    /**
     * Takes the varargs array as is and recomputes propensityCDF; at least one value is needed
     * because computeCDF reads index 0.
     */
    Element(String givenId, double... args) {
        assert(args.length > 0);
        propensities = args;
        id = givenId;
        computeCDF();
    }
    
    @Override
    public String toString() {
        return id + ", " + Functions.listToString("", "", ", ", Arrays.asList( new double[][] {propensities}));
    }
    
    @Override
    public Iterator iterator() {
        return this.new ElementIterator();
    }
    
    /**
     * cursor -1 means the id is still pending; after that, cursor k yields propensities[k - 1],
     * and hasNext turns false once cursor reaches the length, giving length + 1 items in all.
     */
    public class ElementIterator implements Iterator {
        int cursor = -1;
        
        @Override
        public boolean hasNext() {
            return cursor < Element.this.propensities.length;
        }

        @Override
        public Object next() {
            return cursor++ == -1 ? Element.this.id : Element.this.propensities[cursor - 1];
        }
        
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public int numDimensions() {
        return propensities.length;
    }
    
    public double get(int index) {
        return propensities[index];
    }

    /**
     * Like the constructor, every change to propensities goes through computeCDF so the running
     * sums stay in step.
     */
    public void assign(double... args) {
        assert(args.length > 0);
        propensities = args;
        computeCDF();
    }
    
    /**
     * Requires both elements to have the same number of dimensions.
     */
    public double innerProduct(Element other) {
        assert(propensities.length == other.propensities.length);
        double result = 0;
        for (int dim = 0; dim < propensities.length; dim += 1)
            result += propensities[dim] * other.propensities[dim];
        return result;
    }

    /**
     * Weights are uniform in [0, 1), so the inner product of two random elements falls in [0,
     * numDimensions).
     */
    public void randomizePropensities(int numDimensions, Random gen) {
        assert(numDimensions > 0);
        propensities = new double[numDimensions];
        for (int dim = 0; dim < numDimensions; dim += 1)
            propensities[dim] = gen.nextDouble();
        computeCDF();
    }
    
    /**
     * Each weight times 100 is rounded and followed by a dash, then the suffix: weights 0.123 and
     * 0.5 with suffix "Ab3x" give "12-50-Ab3x". Without propensities the id is left unchanged.
     */
    public void generateSummarizingId(String suffix) {
        if (propensities == null) return;    
        StringBuilder builder = new StringBuilder();
        for (double value : propensities)
            builder.append(Long.toString(Math.round(100.0 * value))).append('-');
        id = builder.append(suffix).toString();
    }

    private void computeCDF() {
        propensityCDF = new double[propensities.length];
        propensityCDF[0] = propensities[0];
        for (int index = 1; index < propensities.length; index += 1)
            propensityCDF[index] = propensityCDF[index - 1] + propensities[index];
    }
    
    static Element createFullRandom(int numDimensions, Random gen) {
        assert(numDimensions > 0);
        Element result = new Element(RandomStringUtils.randomAlphanumeric(8));
        result.randomizePropensities(numDimensions, gen);
        return result;
    }

    /**
     * Uses the no-argument constructor, so the id stays null until generateSummarizingId sets it
     * from the fresh weights.
     */
    static Element createSummarizedRandom(int numDimensions, Random gen) {
        assert(numDimensions > 0);
        Element result = new Element();
        result.randomizePropensities(numDimensions, gen);
        result.generateSummarizingId(RandomStringUtils.randomAlphanumeric(4));
        return result;
    }
}
