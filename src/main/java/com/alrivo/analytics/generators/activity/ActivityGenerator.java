/*
 * Generates synthetic user–product interaction data: users and products are random Elements with
 * one propensity per dimension, and one of three models decides how likely each user–product pair
 * is to interact. The constructor builds everything at once through generate, which refills users
 * and products and then runs the chosen simulation to fill interactions. Each simulation builds
 * cumulative weight arrays and draws pairs from them with sample. Each interaction gets a
 * timestamp that starts at the current clock and grows by an exponentially distributed gap per
 * event. main writes the three lists out as CSV files.
 */
package com.alrivo.analytics.generators.activity;

import com.alrivo.analytics.utilities.tuples.Triple;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.math3.distribution.ExponentialDistribution;
import org.joda.time.DateTime;

public class ActivityGenerator {
    /**
     * DISCRETE picks a dimension from the user's propensities, then a product weighted by that
     * dimension; INNER picks a uniform user, then a product weighted by its inner product with
     * that user; FULLINNER draws user and product together, weighted by their inner product.
     */
    enum InteractionModel {DISCRETE, INNER, FULLINNER};

    /**
     * Single random source shared by element creation and every sampling step of this generator.
     */
    Random gen = new Random();
    int numDimensions, numUsers, numProducts, numInteractions;
    double eventRate;
    ArrayList<Element> users = new ArrayList<Element>();
    ArrayList<Element> products = new ArrayList<Element>();
    ArrayList<Triple<Element, Element, DateTime>> interactions = new ArrayList<Triple<Element, Element, DateTime>>();
    
    /**
     * Sizes and the rate must be positive; the assert checks this only when assertions are enabled
     * with -ea.
     */
    ActivityGenerator(int numDimensions, int numUsers, int numProducts, int numInteractions, double eventRate, InteractionModel model) {
        assert(numDimensions > 0 && numUsers > 0 && numProducts > 0 && numInteractions > 0 && eventRate > 0.0);
        this.numDimensions = numDimensions;
        this.numUsers = numUsers;
        this.numProducts = numProducts;
        this.numInteractions = numInteractions;
        this.eventRate = eventRate;

        generate(model);
    }
    
    /**
     * Can be called again to regenerate; each list is cleared first, so earlier data is replaced
     * rather than appended to.
     */
    void generate(InteractionModel model) {
        users.clear();
        for (int index = 0; index < numUsers; index += 1)
            users.add(Element.createSummarizedRandom(numDimensions, gen));

        products.clear();
        for (int index = 0; index < numProducts; index += 1)
            products.add(Element.createSummarizedRandom(numDimensions, gen));

        switch (model) {
        case DISCRETE: simulateDiscreteModel(); break;
        case INNER: simulateInnerModel(); break;
        case FULLINNER: simulateFullInnerModel(); break;
        }
    }

    private void simulateDiscreteModel() {
        ArrayList<double[]> CDFList = new ArrayList<double[]>();

        // Builds one cumulative array per dimension over the products, so sample picks a product
        // with probability proportional to its propensity in that dimension; products weighted
        // 0.2, 0.3 and 0.4 give [0.2, 0.5, 0.9].
        for (int dim = 0; dim < numDimensions; dim += 1) {
            double[] dimCDF = new double[numProducts];

            dimCDF[0] = products.get(0).get(dim);

            for (int index = 1 ; index < numProducts; index += 1)
                dimCDF[index] = dimCDF[index - 1] + products.get(index).get(dim);

            CDFList.add(dimCDF);
        }

        // The commons-math constructor takes the mean, so gaps average eventRate milliseconds; the
        // time is kept as a double so fractional gaps accumulate before the cast to long.
        ExponentialDistribution dist = new ExponentialDistribution(eventRate);        
        double currentTime = System.currentTimeMillis();
        interactions.clear();
        
        for (int index = 0; index < numInteractions; index += 1) {
            // Users are drawn uniformly; only the dimension, and then the product, follow the
            // weights.
            int userIndex = gen.nextInt(numUsers);
            Element user = users.get(userIndex);
            int dim = sample(user.propensityCDF, gen);
            int productIndex = sample(CDFList.get(dim), gen);
            Element product = products.get(productIndex);
            currentTime += dist.sample();
            interactions.add(new Triple(user, product, new DateTime((long)currentTime)));
        }
    }

    private void simulateInnerModel() {
        ArrayList<double[]> CDFList = new ArrayList<double[]>();

        // One cumulative array per user over all products, numUsers times numProducts doubles in
        // total; row userIndex is sampled for that user below.
        for (int uIndex = 0; uIndex < numUsers; uIndex += 1) {
            Element user = users.get(uIndex);
            double[] dimCDF = new double[numProducts];

            dimCDF[0] = products.get(0).innerProduct(user);

            for (int pIndex = 1 ; pIndex < numProducts; pIndex += 1)
                dimCDF[pIndex] = dimCDF[pIndex - 1] + products.get(pIndex).innerProduct(user);

            CDFList.add(dimCDF);
        }
        
        ExponentialDistribution dist = new ExponentialDistribution(eventRate);        
        double currentTime = System.currentTimeMillis();
        interactions.clear();
        
        for (int index = 0; index < numInteractions; index += 1) {
            int userIndex = gen.nextInt(numUsers);
            Element user = users.get(userIndex);
            int productIndex = sample(CDFList.get(userIndex), gen);
            Element product = products.get(productIndex);
            currentTime += dist.sample();
            interactions.add(new Triple(user, product, new DateTime((long)currentTime)));
        }
    }

    private void simulateFullInnerModel() {
        // A single cumulative array over every user–product pair in row-major order, so pair (u,
        // p) sits at u * numProducts + p; numUsers * numProducts must stay within int range.
        double[] CDFArray = new double[numUsers * numProducts];
        CDFArray[0] = products.get(0).innerProduct(users.get(0));

        for (int uIndex = 0; uIndex < numUsers; uIndex += 1) {
            Element user = users.get(uIndex);
            int baseIndex = uIndex * numProducts;

            // The first row starts at 1 because entry 0 is seeded above; for later rows index - 1
            // is the last entry of the previous user's row, so the running sum continues across
            // rows.
            for (int pIndex = uIndex == 0 ? 1 : 0 ; pIndex < numProducts; pIndex += 1) {
                int index = baseIndex + pIndex;
                CDFArray[index] = CDFArray[index - 1] + products.get(pIndex).innerProduct(user);
            }
        }
        
        ExponentialDistribution dist = new ExponentialDistribution(eventRate);        
        double currentTime = System.currentTimeMillis();
        interactions.clear();
        
        for (int index = 0; index < numInteractions; index += 1) {
            // Users with higher total affinity are drawn more often here. With numProducts 1000,
            // sIndex 4321 decodes to user 4 and product 321.
            int sIndex = sample(CDFArray, gen);
            Element user = users.get(sIndex / numProducts);
            Element product = products.get(sIndex % numProducts);
            currentTime += dist.sample();
            interactions.add(new Triple(user, product, new DateTime((long)currentTime)));
        }
    }
    
    /**
     * Draws an index with probability proportional to its increment in the cumulative array. The
     * value lies in [0, total), and binarySearch returns either an exact hit or -(insertion point)
     * - 1, which is turned back into the first index whose sum is at least the value. Example:
     * [0.2, 0.5, 0.9] with nextDouble 0.5 gives 0.45, insertion point 1, so index 1 is returned.
     */
    private static int sample(double[] CDFArray, Random gen) {
        double value = CDFArray[CDFArray.length - 1] * gen.nextDouble();
        int index = Arrays.binarySearch(CDFArray, value);
        if (index < 0) index = -(index + 1);
        return index;
    }

       
    public static void main(String[] args) {
        ActivityGenerator gen = new ActivityGenerator(4, 20000, 1000, 1000000, 1000.0, InteractionModel.FULLINNER);
        String directoryName = "/Users/sampleuser/ProjectDevelop/Product/AppStore/GenericProductRecommender/";
        String usersFileName = directoryName + "users.csv";
        String productsFileName = directoryName + "products.csv";
        String interactionsFileName = directoryName + "interactions.csv";

        try {
            FileWriter output = new FileWriter(usersFileName);
            CSVPrinter printer = new CSVPrinter(output, CSVFormat.DEFAULT);
            // Element is Iterable, so CSVPrinter writes each row as the id followed by every
            // propensity.
            for (Element item : gen.users) printer.printRecord(item);
            printer.close();

            output = new FileWriter(productsFileName);
            printer = new CSVPrinter(output, CSVFormat.DEFAULT);
            for (Element item : gen.products) printer.printRecord(item);
            printer.close();

            output = new FileWriter(interactionsFileName);
            printer = new CSVPrinter(output, CSVFormat.DEFAULT);
            for (Triple<Element, Element, DateTime> item : gen.interactions)
                printer.printRecord(new Object[] {item.first.id, item.second.id, item.third});
            printer.close();
        }
        catch (IOException ex) {
            System.err.println("Error occured while writing files.");
        }
    }
}
