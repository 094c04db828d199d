/*
 * Turns metering query results into text tables for a console. Each public method builds two
 * lambdas: an ApiCall that fetches data from the shared ApiProcessor, and a RenderCall that runs
 * that fetch and lays out its result with TableUtility. Only the render wrapper is invoked
 * directly. A fetch failure signalled by NoSuchElementException becomes the result itself, and
 * because each renderer falls back to toString when it does not get the DTO it expects, the
 * message is printed as plain text; other failures are logged and rethrown as MeteringException.
 * Layouts that differ by deployment read Configs.isSmsProduct() and switch between project-based
 * and application-based columns, while numbers pass through two shared DecimalFormat patterns and
 * timestamps through one ISO-style date format.
 */
package com.alrivo.metering.api;

import com.alrivo.metering.api.dto.AdapterDto;
import com.alrivo.metering.api.dto.AdapterRateDto;
import com.alrivo.metering.api.dto.ApplicationDto;
import com.alrivo.metering.api.dto.BillingCycleDto;
import com.alrivo.metering.api.dto.ComponentDto;
import com.alrivo.metering.api.dto.ConfigKafkaDto;
import com.alrivo.metering.api.dto.ConsumptionAggregatedDto;
import com.alrivo.metering.api.dto.ConsumptionComponentDto;
import com.alrivo.metering.api.dto.ConsumptionDrilledDto;
import com.alrivo.metering.api.dto.CreditAppliedDto;
import com.alrivo.metering.api.dto.CreditAwardDto;
import com.alrivo.metering.api.dto.CreditDepletionDto;
import com.alrivo.metering.api.dto.CreditUtilizationDto;
import com.alrivo.metering.api.dto.CreditsDto;
import com.alrivo.metering.api.dto.FeatureRateDto;
import com.alrivo.metering.api.dto.ItemRateDto;
import com.alrivo.metering.api.dto.MeteringCycleDto;
import com.alrivo.metering.api.dto.ProjectDto;
import com.alrivo.metering.api.dto.SmsRateDto;
import com.alrivo.metering.api.dto.StorageRateDto;
import com.alrivo.metering.api.dto.UsageItemDto;
import com.alrivo.metering.api.dto.UsageSmsCycleDto;
import com.alrivo.metering.api.dto.UsageSmsProjectDto;
import com.alrivo.metering.api.dto.UsageStrmAppDto;
import com.alrivo.metering.api.dto.UsageStrmCycleDto;
import com.alrivo.metering.api.dto.UsageSummaryDto;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.utility.TableUtility;
import com.alrivo.uuid.AuthToken;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends MeteringApi and holds one ApiProcessor and one date formatter per instance. Each console
 * query has one public method, and each returns the finished text rather than printing it.
 */
public class MeteringConsoleApi extends MeteringApi {

    /**
     * The logger is obtained with MeteringWebApi.class, so entries written by this class appear
     * under that class's logger name.
     */
    private static final Logger logger = LogManager.getLogger(MeteringWebApi.class);

    /**
     * Groups thousands and keeps at most two fraction digits with trailing zeros dropped: 1234.567
     * prints as "1,234.57", 12.0 as "12" and 0.5 as "0.5".
     */
    private static final NumberFormat DecFormatter = new DecimalFormat("#,##0.##"); // For usage amounts and accelerators
    /**
     * Keeps up to six fraction digits so small figures survive: 0.0000123 prints as "0.000012" and
     * 1234567.1234567 as "1,234,567.123457", while 0.000125 prints as "0.000125" here but as "0"
     * through DecFormatter.
     */
    private static final NumberFormat PrcFormatter = new DecimalFormat("#,##0.######"); // For rates and consumption

    /**
     * Prints a timestamp with seconds and a numeric offset such as "+05:30", or "Z" at zero
     * offset, in the JVM default time zone. As an instance field it is shared by every render
     * method of one console object.
     */
    private final DateFormat IsoFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Every public method fetches through this single processor and passes the caller's AuthToken
     * along unchanged.
     */
    private final ApiProcessor processor = new ApiProcessor();

    /**
     * Runs a fetch and sorts its failures into three cases. A NoSuchElementException is logged as
     * a warning and its message is returned as the result, so the renderer gets a String instead
     * of a DTO and prints the message as the output. If that message is null, the result is null,
     * the renderer's toString call throws, and the render wrapper reports this as a
     * MeteringException. An UnsupportedOperationException is logged without a stack trace and any
     * other exception with one; both are rethrown as MeteringException carrying the original
     * message.
     */
    private Object execute(ApiCall apiCall) {
        try {
            return apiCall.execute();
        } catch (NoSuchElementException e) {
            logger.warn(e.getMessage());
            return e.getMessage();
        } catch (UnsupportedOperationException e) {
            logger.error(e.getMessage());
            throw new MeteringException(e.getMessage());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MeteringException(e.getMessage());
        }
    }

    /**
     * Runs a render step, which calls execute(ApiCall) itself, so it sees failures from both the
     * fetch and the layout. A MeteringException already thrown by the fetch wrapper is also caught
     * here. It is logged a second time, now with its stack trace, and rethrown as a new
     * MeteringException with the same message. Catching Exception is required because
     * RenderCall.execute declares it.
     */
    private String execute(RenderCall renderCall) {
        try {
            return renderCall.execute();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new MeteringException(e.getMessage());
        }
    }

    /**
     * Neither lambda runs when it is created. execute(renderCall) starts the render step, and the
     * render lambda triggers the fetch through execute(apiCall), so the fetch always happens
     * inside the render wrapper's try block. The other public methods follow the same pattern and
     * differ only in the processor call and the renderer.
     */
    public String getProjects(final AuthToken token) {
        ApiCall apiCall = () -> processor.getProjects(token);
        RenderCall renderCall = () -> renderProjects(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Applications are listed with their active flag; an empty list or an error message is printed
     * as text by the renderer's fallback.
     */
    public String getApplications(final AuthToken token) {
        ApiCall apiCall = () -> processor.getApplications(token);
        RenderCall renderCall = () -> renderApplications(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Passes false to the processor, while getUsedAdapters passes true. Both share renderAdapters,
     * so only the processor decides which adapters appear, and the table layout is identical.
     */
    public String getAdapters(final AuthToken token) {
        ApiCall apiCall = () -> processor.getAdapters(false, token);
        RenderCall renderCall = () -> renderAdapters(execute(apiCall));
        return execute(renderCall);
    }

    public String getUsedAdapters(final AuthToken token) {
        ApiCall apiCall = () -> processor.getAdapters(true, token);
        RenderCall renderCall = () -> renderAdapters(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Passes false to the processor here and true in getActiveComponents. The column set is still
     * chosen inside renderComponents by Configs.isSmsProduct(), not by this flag.
     */
    public String getComponents(final AuthToken token) {
        ApiCall apiCall = () -> processor.getComponents(false, token);
        RenderCall renderCall = () -> renderComponents(execute(apiCall));
        return execute(renderCall);
    }

    public String getActiveComponents(final AuthToken token) {
        ApiCall apiCall = () -> processor.getComponents(true, token);
        RenderCall renderCall = () -> renderComponents(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Accelerators in this table go through DecFormatter, so they show at most two decimals.
     */
    public String getFeatureRates(AuthToken token) {
        ApiCall apiCall = () -> processor.getFeatureRates(token);
        RenderCall renderCall = () -> renderFeatureRates(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Storage rates go through PrcFormatter, so rates with up to six decimals show in full.
     */
    public String getStorageRates(AuthToken token) {
        ApiCall apiCall = () -> processor.getStorageRates(token);
        RenderCall renderCall = () -> renderStorageRates(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Each adapter rate row mixes both formatters: the rate keeps six decimals and the accelerator
     * keeps two.
     */
    public String getAdapterRates(AuthToken token) {
        ApiCall apiCall = () -> processor.getAdapterRates(token);
        RenderCall renderCall = () -> renderAdapterRates(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The processor returns one SMS rate object, which is laid out as a Key/Value table rather
     * than a list.
     */
    public String getSmsRate(AuthToken token) {
        ApiCall apiCall = () -> processor.getSmsRate(token);
        RenderCall renderCall = () -> renderSmsRate(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The item id goes to the processor unchanged. A lookup failure raised as
     * NoSuchElementException comes back as its message text instead of a table.
     */
    public String getItemRate(final Integer itemId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getItemRate(itemId, token);
        RenderCall renderCall = () -> renderItemRate(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Billing cycles are listed one per row with their start, end and update timestamps.
     */
    public String getBillingCycles(final AuthToken token) {
        ApiCall apiCall = () -> processor.getBillingCycles(token);
        RenderCall renderCall = () -> renderBillingCycles(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The renderer expects one BillingCycleDto for the given billing id, with its metering cycles
     * carried inside it.
     */
    public String getMeteringCycles(final Long billingId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getMeteringCycles(billingId, token);
        RenderCall renderCall = () -> renderMeteringCycles(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * An empty result list yields a fixed sentence rather than an empty table; the layout depends
     * on the product setting.
     */
    public String getUsageSummaries(final AuthToken token) {
        ApiCall apiCall = () -> processor.getUsageSummaries(token);
        RenderCall renderCall = () -> renderUsageSummaries(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The renderer expects a stream-style cycle DTO with optional per-application rows.
     */
    public String getAppUsage(final Long billingId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getAppUsage(billingId, token);
        RenderCall renderCall = () -> renderAppUsage(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The renderer expects an SMS-style cycle DTO with optional per-project rows.
     */
    public String getProjectUsage(final Long billingId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getProjectUsage(billingId, token);
        RenderCall renderCall = () -> renderProjectUsage(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The processor may return either a project-based or an application-based DTO for the given
     * id, and renderCycleUsage picks the layout from its runtime type.
     */
    public String getCycleUsage(final String appId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getCycleUsage(appId, token);
        RenderCall renderCall = () -> renderCycleUsage(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Shares renderItemizedUsage with getItemizedUsage; the true flag only changes the title to
     * "Current Usage Summary".
     */
    public String getCurrentUsage(final AuthToken token) {
        ApiCall apiCall = () -> processor.getCurrentUsage(token);
        RenderCall renderCall = () -> renderItemizedUsage(execute(apiCall), true);
        return execute(renderCall);
    }

    public String getCurrentUsage(final String appId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getCurrentUsage(appId, token);
        RenderCall renderCall = () -> renderItemizedUsage(execute(apiCall), true);
        return execute(renderCall);
    }

    /**
     * The false flag gives the plain "Usage Summary" title for a past billing cycle.
     */
    public String getItemizedUsage(final Long billingId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getItemizedUsage(billingId, token);
        RenderCall renderCall = () -> renderItemizedUsage(execute(apiCall), false);
        return execute(renderCall);
    }

    /**
     * The extra appId narrows the fetch. The renderer shows the App Id rows only if the returned
     * DTO carries an appId.
     */
    public String getItemizedUsage(final Long billingId, final String appId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getItemizedUsage(billingId, appId, token);
        RenderCall renderCall = () -> renderItemizedUsage(execute(apiCall), false);
        return execute(renderCall);
    }

    /**
     * The returned DTO carries neither projectId nor appId or one of them, and that choice shapes
     * the component table in renderAggregatedConsumption.
     */
    public String getAggregatedConsumption(final Long billingId, final Integer itemId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getAggregatedConsumption(billingId, itemId, token);
        RenderCall renderCall = () -> renderAggregatedConsumption(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * The appId goes to the processor. The renderer then shows owner rows in the summary or owner
     * columns per component, depending on which ids come back.
     */
    public String getAggregatedConsumption(final Long billingId, final Integer itemId, final String appId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getAggregatedConsumption(billingId, itemId, appId, token);
        RenderCall renderCall = () -> renderAggregatedConsumption(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Drills one component within a billing cycle down to its individual metering records.
     */
    public String getDrilledConsumption(final Long billingId, final String componentId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getDrilledConsumption(billingId, componentId, token);
        RenderCall renderCall = () -> renderDrilledConsumption(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Passes a null project id and the false flag. renderCredits gets the same false flag, which
     * only picks the "Awarded Credits" title.
     */
    public String getAwardedCredits(final AuthToken token) {
        ApiCall apiCall = () -> processor.getCredits(null, false, token);
        RenderCall renderCall = () -> renderCredits(execute(apiCall), false);
        return execute(renderCall);
    }

    public String getAwardedCredits(final String projectId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getCredits(projectId, false, token);
        RenderCall renderCall = () -> renderCredits(execute(apiCall), false);
        return execute(renderCall);
    }

    /**
     * The true flag goes both to the processor, which does the selecting, and to renderCredits,
     * where it only sets the "Remaining Credits" title.
     */
    public String getRemainingCredits(final AuthToken token) {
        ApiCall apiCall = () -> processor.getCredits(null, true, token);
        RenderCall renderCall = () -> renderCredits(execute(apiCall), true);
        return execute(renderCall);
    }

    public String getRemainingCredits(final String projectId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getCredits(projectId, true, token);
        RenderCall renderCall = () -> renderCredits(execute(apiCall), true);
        return execute(renderCall);
    }

    /**
     * Passes null as the project id, while the three-argument overload passes a caller-supplied
     * one.
     */
    public String getAppliedCredits(final Long billingId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getAppliedCredits(billingId, null, token);
        RenderCall renderCall = () -> renderAppliedCredits(execute(apiCall));
        return execute(renderCall);
    }

    public String getAppliedCredits(final Long billingId, final String projectId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getAppliedCredits(billingId, projectId, token);
        RenderCall renderCall = () -> renderAppliedCredits(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Usage and consumption depletions share renderCreditDepletions, which tells them apart by
     * whether the returned credit has a usageCreditId.
     */
    public String getUsageCreditDepletions(final Long creditId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getUsageCreditDepletions(creditId, token);
        RenderCall renderCall = () -> renderCreditDepletions(execute(apiCall));
        return execute(renderCall);
    }

    public String getConsumptionCreditDepletions(final Long creditId, final AuthToken token) {
        ApiCall apiCall = () -> processor.getConsumptionCreditDepletions(creditId, token);
        RenderCall renderCall = () -> renderCreditDepletions(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Shows only the broker settings that renderKafkaConfig reads from the config DTO.
     */
    public String getKafkaConfig(final AuthToken token) {
        ApiCall apiCall = () -> processor.getKafkaConfig(token);
        RenderCall renderCall = () -> renderKafkaConfig(execute(apiCall));
        return execute(renderCall);
    }

    /**
     * Declared instead of java.util.function.Supplier so the lambda body may throw checked
     * exceptions, which execute(ApiCall) then classifies.
     */
    private interface ApiCall {
        Object execute() throws Exception;
    }

    /**
     * Allows a render lambda to throw checked exceptions; execute(RenderCall) turns every one of
     * them into a MeteringException.
     */
    private interface RenderCall {
        String execute() throws Exception;
    }

    /**
     * Every list renderer uses this guard. The result must be a non-empty List whose first element
     * is the expected DTO; otherwise result.toString() is returned, which is how an error message
     * or an empty list reaches the console as text. Only the first element is checked before the
     * whole list is cast, so the loop relies on the processor returning a list of a single element
     * type. A null result fails at toString and surfaces through the render wrapper as a
     * MeteringException.
     */
    private String renderProjects(Object result) {
        if (result instanceof List && !((List)result).isEmpty() && ((List)result).get(0) instanceof ProjectDto) {
            List<ProjectDto> list = (List<ProjectDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Project Id", 50),
                    new TableUtility.Column("Project Name", 30)
            };
            // List tables here pass true, true, true after the column array, while the Key/Value
            // tables for single records pass false as the first of those three.
            TableUtility.Table table = new TableUtility.Table("Projects", true, columns, true, true, true);

            for (ProjectDto pd : list) {
                table.addRow(pd.projectId, pd.projectName);
            }
            // The finished table is returned as a String; nothing is printed by this class.
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Uses the same non-empty, first-element guard as renderProjects.
     */
    private String renderApplications(Object result) {
        if (result instanceof List && !((List)result).isEmpty() && ((List)result).get(0) instanceof ApplicationDto) {
            List<ApplicationDto> list = (List<ApplicationDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Application Id", 50),
                    new TableUtility.Column("Application Name", 30),
                    new TableUtility.Column("Active", 15)
            };
            TableUtility.Table table = new TableUtility.Table("Applications", true, columns, true, true, true);

            for (ApplicationDto ad : list) {
                // The boolean active flag is written as the word Yes or No.
                table.addRow(ad.appId, ad.appName, ad.active ? "Yes" : "No");
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Both branches build eight columns with the same first five and the Active column last. The
     * two owner columns come from projectId and projectName when Configs.isSmsProduct() is true,
     * and from appId and appName otherwise, so the DTO's other pair is never shown.
     */
    private String renderComponents(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof ComponentDto) {
            List<ComponentDto> list = (List<ComponentDto>)result;
            TableUtility.Table table;
            if (Configs.isSmsProduct()) {
                TableUtility.Column[] columns = new TableUtility.Column[]{
                        new TableUtility.Column("Component Id", 40),
                        new TableUtility.Column("Component Name", 30),
                        new TableUtility.Column("Adapter Name", 30),
                        new TableUtility.Column("Component Type", 20),
                        new TableUtility.Column("Consumption Unit", 20),
                        new TableUtility.Column("Project Id", 40),
                        new TableUtility.Column("Project Name", 20),
                        new TableUtility.Column("Active", 15)
                };
                table = new TableUtility.Table("Components", true, columns, true, true, true);

                for (ComponentDto cd : list) {
                    table.addRow(cd.componentId, cd.componentName, cd.adapterName,
                            cd.componentType, cd.consumptionUnit, cd.projectId, cd.projectName,
                            cd.active ? "Yes" : "No");
                }
            } else {
                TableUtility.Column[] columns = new TableUtility.Column[]{
                        new TableUtility.Column("Component Id", 40),
                        new TableUtility.Column("Component Name", 30),
                        new TableUtility.Column("Adapter Name", 30),
                        new TableUtility.Column("Component Type", 20),
                        new TableUtility.Column("Consumption Unit", 20),
                        new TableUtility.Column("Application Id", 40),
                        new TableUtility.Column("Application Name", 30),
                        new TableUtility.Column("Active", 15)
                };
                table = new TableUtility.Table("Components", true, columns, true, true, true);

                for (ComponentDto cd : list) {
                    table.addRow(cd.componentId, cd.componentName, cd.adapterName,
                            cd.componentType, cd.consumptionUnit, cd.appId, cd.appName,
                            cd.active ? "Yes" : "No");
                }
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Adapters need no product switch, so one column set serves both variants.
     */
    private String renderAdapters(Object result) {
        if (result instanceof List && !((List)result).isEmpty() && ((List)result).get(0) instanceof AdapterDto) {
            List<AdapterDto> list = (List<AdapterDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Adapter Id", 15),
                    new TableUtility.Column("Adapter Name", 30),
                    new TableUtility.Column("Component Type", 20),
                    new TableUtility.Column("Consumption Unit", 20),
                    new TableUtility.Column("Tier Name", 20)
            };
            TableUtility.Table table = new TableUtility.Table("Adapters", true, columns, true, true, true);

            for (AdapterDto ad : list) {
                table.addRow(ad.adapterId, ad.adapterName, ad.componentType, ad.consumptionUnit, ad.tierName);
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * The guard requires the first element to be a FeatureRateDto before the list is cast.
     */
    private String renderFeatureRates(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof FeatureRateDto) {
            List<FeatureRateDto> list = (List<FeatureRateDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Feature Id", 15),
                    new TableUtility.Column("Feature Name", 30),
                    new TableUtility.Column("Subscription", 30),
                    new TableUtility.Column("Accelerator", 20),
                    new TableUtility.Column("Unit", 20)
            };
            TableUtility.Table table = new TableUtility.Table("Feature Rates", true, columns, true, true, true);

            for (FeatureRateDto frate : list) {
                // itemId fills the Feature Id column, and the accelerator goes through
                // DecFormatter, so 2.0 prints as "2" and 1.5 as "1.5".
                table.addRow(frate.itemId, frate.featureName, frate.subscription,
                        DecFormatter.format(frate.accelerator), frate.unit);
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Uses the same guard as the other list renderers, keyed on StorageRateDto.
     */
    private String renderStorageRates(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof StorageRateDto) {
            List<StorageRateDto> list = (List<StorageRateDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Adapter Id", 15),
                    new TableUtility.Column("Adapter Name", 30),
                    new TableUtility.Column("Component Type", 20),
                    new TableUtility.Column("Rate", 20),
                    new TableUtility.Column("Unit", 30)
            };
            TableUtility.Table table = new TableUtility.Table("Storage Rates", true, columns, true, true, true);

            for (StorageRateDto srate : list) {
                // A rate of 0.000125 prints as "0.000125" here, whereas DecFormatter would have
                // shown "0".
                table.addRow(srate.adapterId, srate.adapterName, srate.componentType,
                        PrcFormatter.format(srate.rate), srate.unit);
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Adapter rates are keyed by tier, so the first two columns come from the tier rather than the
     * adapter.
     */
    private String renderAdapterRates(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof AdapterRateDto) {
            List<AdapterRateDto> list = (List<AdapterRateDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Tier Id", 15),
                    new TableUtility.Column("Tier Name", 20),
                    new TableUtility.Column("Rate", 20),
                    new TableUtility.Column("Rate Unit", 30),
                    new TableUtility.Column("Accelerator", 20),
                    new TableUtility.Column("Accel Unit", 20)
            };
            TableUtility.Table table = new TableUtility.Table("Adapter Rates", true, columns, true, true, true);

            for (AdapterRateDto arate : list) {
                // Rate and accelerator share a row but use different formatters: a rate of 0.0025
                // stays "0.0025", while an accelerator of 1.2345 becomes "1.23".
                table.addRow(arate.tierId, arate.tierName, PrcFormatter.format(arate.rate), arate.rateUnit,
                        DecFormatter.format(arate.accelerator), arate.accelUnit);
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Single-object renderers check the result type directly. Anything else, including an error
     * message returned by the fetch wrapper, is printed through toString. The table has one row
     * per field, with the label in the Key column.
     */
    private String renderSmsRate(Object result) {
        if (!(result instanceof SmsRateDto)) {
            return result.toString();
        }
        SmsRateDto rate = (SmsRateDto)result;
        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table table = new TableUtility.Table("SMS Rate", true, columns, false, true, true);

        table.addRow("Tier", rate.tierName);
        // Both SMS rates use the six-decimal formatter, so small per-unit prices are not rounded
        // to zero.
        table.addRow("Migration Rate", PrcFormatter.format(rate.migrationRate));
        table.addRow("Replication Rate", PrcFormatter.format(rate.replicationRate));
        table.addRow("Unit", rate.unit);
        return table.toString();
    }

    /**
     * Same single-object pattern as renderSmsRate, keyed on ItemRateDto.
     */
    private String renderItemRate(Object result) {
        if (!(result instanceof ItemRateDto)) {
            return result.toString();
        }
        ItemRateDto rate = (ItemRateDto)result;
        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table table = new TableUtility.Table("Item Rate", true, columns, false, true, true);

        table.addRow("Item Id", rate.itemId);
        table.addRow("Item Name", rate.itemName);
        table.addRow("Item Type", rate.itemType);
        table.addRow("Rate", PrcFormatter.format(rate.rate));
        table.addRow("Unit", rate.unit);
        return table.toString();
    }

    /**
     * Billing cycles are listed in the order the processor returns them; no sorting happens here.
     */
    private String renderBillingCycles(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof BillingCycleDto) {
            List<BillingCycleDto> list = (List<BillingCycleDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Billing Id", 15),
                    new TableUtility.Column("Label", 40),
                    new TableUtility.Column("Start Time", 30),
                    new TableUtility.Column("End Time", 30),
                    new TableUtility.Column("Updated At", 30)
            };
            TableUtility.Table table = new TableUtility.Table("Billing Cycles", true, columns, true, true, true);

            for (BillingCycleDto bc : list) {
                // updatedAt may be null and then shows as an empty cell. startTime and endTime are
                // formatted without a null check, so both must be set.
                table.addRow(bc.billingID, bc.cycleLabel, IsoFormatter.format(bc.startTime),
                        IsoFormatter.format(bc.endTime), bc.updatedAt == null ? "" : IsoFormatter.format(bc.updatedAt)
                );
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Builds a Key/Value table for the billing cycle and, when meteringCycles is not null, a
     * second list table of its metering cycles. The two are joined in a TableStack with the
     * billing table first. A null list returns only the billing table, while an empty list still
     * adds the metering table with no rows.
     */
    private String renderMeteringCycles(Object result) {
        if (!(result instanceof BillingCycleDto)) {
            return result.toString();
        }
        BillingCycleDto bc = (BillingCycleDto)result;
        TableUtility.Column[] billColumns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table billTable = new TableUtility.Table("Billing Cycle", true, billColumns, false, true, true);

        billTable.addRow("Billing Id", bc.billingID);
        billTable.addRow("Label", bc.cycleLabel);
        billTable.addRow("Start Time", IsoFormatter.format(bc.startTime));
        billTable.addRow("End Time", IsoFormatter.format(bc.endTime));

        List<MeteringCycleDto> mclist = bc.meteringCycles;
        if (mclist == null) {
            return billTable.toString();
        }
        TableUtility.Column[] mcColumns = new TableUtility.Column[]{
                new TableUtility.Column("Metering Id", 15),
                new TableUtility.Column("Start Time", 30),
                new TableUtility.Column("End Time", 30),
                new TableUtility.Column("Generated At", 30)
        };
        TableUtility.Table mcTable = new TableUtility.Table("Metering Cycles", true, mcColumns, true, true, true);

        // generatedAt is formatted without a null check, like the start and end times.
        for (MeteringCycleDto mc : mclist) {
            mcTable.addRow(mc.meteringId, IsoFormatter.format(mc.startTime),
                    IsoFormatter.format(mc.endTime), IsoFormatter.format(mc.generatedAt)
            );
        }
        // The TableStack keeps the order of add, so the billing table comes before the metering
        // table in the returned text.
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(billTable, mcTable);
        return stack.toString();
    }

    /**
     * An empty list is caught here, before the product switch, so the user sees a fixed sentence
     * rather than the list's toString text. A non-list result, such as a fetch error message,
     * passes on and is printed by the chosen renderer's fallback.
     */
    private String renderUsageSummaries(Object result) {
        if (result instanceof List && ((List)result).isEmpty()) {
            return "No usage summary data found.";
        }
        if (Configs.isSmsProduct()) {
            return renderSmsSummaries(result);
        } else {
            return renderTaldadexSummaries(result);
        }
    }

    /**
     * Used when Configs.isSmsProduct() is true. Each row merges read and write figures into one
     * migration and one replication value, and then shows the cycle's total, credit and balance as
     * delivered, without recomputing them from those parts.
     */
    private String renderSmsSummaries(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof UsageSmsCycleDto) {
            List<UsageSmsCycleDto> list = (List<UsageSmsCycleDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Billing Id", 15),
                    new TableUtility.Column("Label", 40),
                    new TableUtility.Column("Migr Consump", 30),
                    new TableUtility.Column("Repl Consump", 30),
                    new TableUtility.Column("Consump Unit", 20),
                    new TableUtility.Column("Migr Usage", 30),
                    new TableUtility.Column("Repl Usage", 30),
                    new TableUtility.Column("Usage Total", 30),
                    new TableUtility.Column("Usage Credit", 30),
                    new TableUtility.Column("Usage Balance", 30),
                    new TableUtility.Column("Usage Unit", 15)
            };
            TableUtility.Table table = new TableUtility.Table("Usage Summaries", true, columns, true, true, true);

            for (UsageSmsCycleDto ud : list) {
                // Read and write parts are added before formatting. Migration read consumption
                // 0.25 plus write 0.125 shows as "0.375" under Migr Consump, and migration read
                // usage 1000.5 plus write usage 250.25 shows as "1,250.75" under Migr Usage.
                table.addRow(ud.billingId, ud.cycleLabel,
                        PrcFormatter.format(ud.migrationReadConsumption + ud.migrationWriteConsumption),
                        PrcFormatter.format(ud.replicationReadConsumption + ud.replicationWriteConsumption),
                        ud.consumptionUnit,
                        DecFormatter.format(ud.migrationReadUsage + ud.migrationWriteUsage),
                        DecFormatter.format(ud.replicationReadUsage + ud.replicationWriteUsage),
                        DecFormatter.format(ud.usageTotal), DecFormatter.format(ud.usageCredit),
                        DecFormatter.format(ud.usageBalance), ud.usageUnit);
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Used when Configs.isSmsProduct() is false. Rows carry only each cycle's usage total, credit,
     * balance and unit, all formatted to two decimals.
     */
    private String renderTaldadexSummaries(Object result) {
        if (result instanceof List && !((List)result).isEmpty()
                && ((List)result).get(0) instanceof UsageSummaryDto) {
            List<UsageSummaryDto> list = (List<UsageSummaryDto>)result;
            TableUtility.Column[] columns = new TableUtility.Column[]{
                    new TableUtility.Column("Billing Id", 15),
                    new TableUtility.Column("Label", 40),
                    new TableUtility.Column("Usage Total", 30),
                    new TableUtility.Column("Usage Credit", 30),
                    new TableUtility.Column("Usage Balance", 30),
                    new TableUtility.Column("Usage Unit", 15)
            };
            TableUtility.Table table = new TableUtility.Table("Usage Summaries", true, columns, true, true, true);

            for (UsageSummaryDto ud : list) {
                table.addRow(ud.billingId, ud.cycleLabel, DecFormatter.format(ud.usageTotal),
                        DecFormatter.format(ud.usageCredit), DecFormatter.format(ud.usageBalance), ud.usageUnit);
            }
            return table.toString();
        }
        return result.toString();
    }

    /**
     * Summarizes one billing cycle as Key/Value rows, with consumption at six decimals and usage
     * at two. Each consumption figure is followed by its own unit row. If usageByApps is not null,
     * a per-application table follows with the same three consumption and three usage figures plus
     * a total.
     */
    private String renderAppUsage(Object result) {
        if (!(result instanceof UsageStrmCycleDto)) {
            return result.toString();
        }
        UsageStrmCycleDto ud = (UsageStrmCycleDto)result;
        TableUtility.Column[] billColumns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table billTable = new TableUtility.Table("Usage Summary", true, billColumns, false, true, true);

        billTable.addRow("Billing Id", ud.billingId);
        billTable.addRow("Label", ud.cycleLabel);
        billTable.addRow("Event Consumption", PrcFormatter.format(ud.eventConsumption));
        billTable.addRow("Event Unit", ud.eventConsumptionUnit);
        billTable.addRow("Storage Consumption", PrcFormatter.format(ud.storageConsumption));
        billTable.addRow("Storage Unit", ud.storageConsumptionUnit);
        billTable.addRow("Feature Consumption", PrcFormatter.format(ud.featureConsumption));
        billTable.addRow("Feature Unit", ud.featureConsumptionUnit);
        billTable.addRow("Event Usage", DecFormatter.format(ud.eventUsage));
        billTable.addRow("Storage Usage", DecFormatter.format(ud.storageUsage));
        billTable.addRow("Feature Usage", DecFormatter.format(ud.featureUsage));
        billTable.addRow("Usage Total", DecFormatter.format(ud.usageTotal));
        billTable.addRow("Usage Credit", DecFormatter.format(ud.usageCredit));
        billTable.addRow("Usage Balance", DecFormatter.format(ud.usageBalance));
        billTable.addRow("Usage Unit", ud.usageUnit);

        // A null list returns the summary alone, while an empty list adds an application table
        // with no rows.
        List<UsageStrmAppDto> list = ud.usageByApps;
        if (list == null) {
            return billTable.toString();
        }
        TableUtility.Column[] appColumns = new TableUtility.Column[]{
                new TableUtility.Column("App Id", 40),
                new TableUtility.Column("App Name", 30),
                new TableUtility.Column("Event Consump", 30),
                new TableUtility.Column("Storage Consump", 30),
                new TableUtility.Column("Feature Consump", 30),
                new TableUtility.Column("Event Usage", 30),
                new TableUtility.Column("Storage Usage", 30),
                new TableUtility.Column("Feature Usage", 30),
                new TableUtility.Column("Total Usage", 30)
        };
        TableUtility.Table appTable = new TableUtility.Table("Application Usage", true, appColumns, true, true, true);

        for (UsageStrmAppDto ad : list) {
            appTable.addRow(ad.appId, ad.appName, PrcFormatter.format(ad.eventConsumption),
                    PrcFormatter.format(ad.storageConsumption), PrcFormatter.format(ad.featureConsumption),
                    DecFormatter.format(ad.eventUsage), DecFormatter.format(ad.storageUsage),
                    DecFormatter.format(ad.featureUsage), DecFormatter.format(ad.usageTotal));
        }
        // The cycle summary comes first in the stack and the application breakdown second.
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(billTable, appTable);
        return stack.toString();
    }

    /**
     * Summary rows add the read and write parts together, while the per-project table below keeps
     * all four parts in separate columns for both consumption and usage.
     */
    private String renderProjectUsage(Object result) {
        if (!(result instanceof UsageSmsCycleDto)) {
            return result.toString();
        }
        UsageSmsCycleDto ud = (UsageSmsCycleDto)result;
        TableUtility.Column[] billColumns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table billTable = new TableUtility.Table("Usage Summary", true, billColumns, false, true, true);

        billTable.addRow("Billing Id", ud.billingId);
        billTable.addRow("Label", ud.cycleLabel);
        billTable.addRow("Migration Consumption",
                PrcFormatter.format(ud.migrationReadConsumption + ud.migrationWriteConsumption));
        billTable.addRow("Replication Consumption",
                PrcFormatter.format(ud.replicationReadConsumption + ud.replicationWriteConsumption));
        billTable.addRow("Consumption Unit", ud.consumptionUnit);
        billTable.addRow("Migration Usage", DecFormatter.format(ud.migrationReadUsage + ud.migrationWriteUsage));
        billTable.addRow("Replication Usage",
                DecFormatter.format(ud.replicationReadUsage + ud.replicationWriteUsage));
        billTable.addRow("Usage Total", DecFormatter.format(ud.usageTotal));
        billTable.addRow("Usage Credit", DecFormatter.format(ud.usageCredit));
        billTable.addRow("Usage Balance", DecFormatter.format(ud.usageBalance));
        billTable.addRow("Usage Unit", ud.usageUnit);

        // A null usageByProjects returns the summary alone; an empty list still adds an empty
        // project table.
        List<UsageSmsProjectDto> list = ud.usageByProjects;
        if (list == null) {
            return billTable.toString();
        }
        TableUtility.Column[] projColumns = new TableUtility.Column[]{
                new TableUtility.Column("Project Id", 40),
                new TableUtility.Column("Project Name", 30),
                new TableUtility.Column("Migr Reads", 30),
                new TableUtility.Column("Migr Writes", 30),
                new TableUtility.Column("Repl Reads", 30),
                new TableUtility.Column("Repl Writes", 30),
                new TableUtility.Column("Migr Read Usage", 30),
                new TableUtility.Column("Migr Write Usage", 30),
                new TableUtility.Column("Repl Read Usage", 30),
                new TableUtility.Column("Repl Write Usage", 30),
                new TableUtility.Column("Total Usage", 30)
        };
        TableUtility.Table projTable = new TableUtility.Table("Project Usage", true, projColumns, true, true, true);

        for (UsageSmsProjectDto pd : list) {
            projTable.addRow(pd.projectId, pd.projectName,
                    PrcFormatter.format(pd.migrationReadConsumption),
                    PrcFormatter.format(pd.migrationWriteConsumption),
                    PrcFormatter.format(pd.replicationReadConsumption),
                    PrcFormatter.format(pd.replicationWriteConsumption),
                    DecFormatter.format(pd.migrationReadUsage),
                    DecFormatter.format(pd.migrationWriteUsage),
                    DecFormatter.format(pd.replicationReadUsage),
                    DecFormatter.format(pd.replicationWriteUsage),
                    DecFormatter.format(pd.usageTotal));
        }
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(billTable, projTable);
        return stack.toString();
    }

    /**
     * Picks the layout from the runtime type, not from Configs: a project DTO gets the SMS layout
     * and an application DTO the stream layout. The two helpers cast without checking, so they
     * must be reached only through this dispatch. Any other result, including an error message, is
     * printed as text.
     */
    private String renderCycleUsage(Object result) {
        if (result instanceof UsageSmsProjectDto) {
            return renderSmsCycleUsage(result);
        } else if (result instanceof UsageStrmAppDto) {
            return renderStrmCycleUsage(result);
        }
        return result.toString();
    }

    /**
     * Key/Value rows for one application, followed by a Cycle Usage table built from usageByCycles
     * when that list is not null. The application summary comes first in the stack.
     */
    private String renderStrmCycleUsage(Object result) {
        UsageStrmAppDto ud = (UsageStrmAppDto)result;
        TableUtility.Column[] appColumns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table appTable = new TableUtility.Table("Usage Summary", true, appColumns, false, true, true);

        appTable.addRow("App Id", ud.appId);
        appTable.addRow("App name", ud.appName);
        appTable.addRow("Event Consumption", PrcFormatter.format(ud.eventConsumption));
        appTable.addRow("Event Unit", ud.eventConsumptionUnit);
        appTable.addRow("Storage Consumption", PrcFormatter.format(ud.storageConsumption));
        appTable.addRow("Storage Unit", ud.storageConsumptionUnit);
        appTable.addRow("Feature Consumption", PrcFormatter.format(ud.featureConsumption));
        appTable.addRow("Feature Unit", ud.featureConsumptionUnit);
        appTable.addRow("Event Usage", DecFormatter.format(ud.eventUsage));
        appTable.addRow("Storage Usage", DecFormatter.format(ud.storageUsage));
        appTable.addRow("Feature Usage", DecFormatter.format(ud.featureUsage));
        appTable.addRow("Usage Total", DecFormatter.format(ud.usageTotal));
        appTable.addRow("Usage Credit", DecFormatter.format(ud.usageCredit));
        appTable.addRow("Usage Balance", DecFormatter.format(ud.usageBalance));
        appTable.addRow("Usage Unit", ud.usageUnit);

        // Each element of usageByCycles is a cycle-level DTO, so the table rows show billing id
        // and label instead of app id and name.
        List<UsageStrmCycleDto> list = ud.usageByCycles;
        if (list == null) {
            return appTable.toString();
        }
        TableUtility.Column[] cycleColumns = new TableUtility.Column[]{
                new TableUtility.Column("Billing Id", 15),
                new TableUtility.Column("Label", 40),
                new TableUtility.Column("Event Consump", 30),
                new TableUtility.Column("Storage Consump", 30),
                new TableUtility.Column("Feature Consump", 30),
                new TableUtility.Column("Event Usage", 30),
                new TableUtility.Column("Storage Usage", 30),
                new TableUtility.Column("Feature Usage", 30),
                new TableUtility.Column("Total Usage", 30)
        };
        TableUtility.Table cycleTable = new TableUtility.Table("Cycle Usage", true, cycleColumns, true, true, true);

        for (UsageStrmCycleDto cd : list) {
            cycleTable.addRow(cd.billingId, cd.cycleLabel,
                    PrcFormatter.format(cd.eventConsumption),
                    PrcFormatter.format(cd.storageConsumption),
                    PrcFormatter.format(cd.featureConsumption),
                    DecFormatter.format(cd.eventUsage),
                    DecFormatter.format(cd.storageUsage),
                    DecFormatter.format(cd.featureUsage),
                    DecFormatter.format(cd.usageTotal));
        }
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(appTable, cycleTable);
        return stack.toString();
    }

    /**
     * In the project summary the read and write parts are added: migration read usage 3 and write
     * usage 2 show as one Migration Usage of "5". The per-cycle table keeps those parts in
     * separate columns.
     */
    private String renderSmsCycleUsage(Object result) {
        UsageSmsProjectDto ud = (UsageSmsProjectDto)result;
        TableUtility.Column[] projColumns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table projTable = new TableUtility.Table("Usage Summary", true, projColumns, false, true, true);

        projTable.addRow("Project Id", ud.projectId);
        projTable.addRow("Project name", ud.projectName);
        projTable.addRow("Migration Consumption",
                PrcFormatter.format(ud.migrationReadConsumption + ud.migrationWriteConsumption));
        projTable.addRow("Replication Consumption",
                PrcFormatter.format(ud.replicationReadConsumption + ud.replicationWriteConsumption));
        projTable.addRow("Consumption Unit", ud.consumptionUnit);
        projTable.addRow("Migration Usage", DecFormatter.format(ud.migrationReadUsage + ud.migrationWriteUsage));
        projTable.addRow("Replication Usage",
                DecFormatter.format(ud.replicationReadUsage + ud.replicationWriteUsage));
        projTable.addRow("Usage Total", DecFormatter.format(ud.usageTotal));
        projTable.addRow("Usage Credit", DecFormatter.format(ud.usageCredit));
        projTable.addRow("Usage Balance", DecFormatter.format(ud.usageBalance));
        projTable.addRow("Usage Unit", ud.usageUnit);

        // A null usageByCycles returns the project summary alone.
        List<UsageSmsCycleDto> list = ud.usageByCycles;
        if (list == null) {
            return projTable.toString();
        }
        TableUtility.Column[] cycleColumns = new TableUtility.Column[]{
                new TableUtility.Column("Billing Id", 15),
                new TableUtility.Column("Label", 40),
                new TableUtility.Column("Migr Reads", 30),
                new TableUtility.Column("Migr Writes", 30),
                new TableUtility.Column("Repl Reads", 30),
                new TableUtility.Column("Repl Writes", 30),
                new TableUtility.Column("Migr Read Usage", 30),
                new TableUtility.Column("Migr Write Usage", 30),
                new TableUtility.Column("Repl Read Usage", 30),
                new TableUtility.Column("Repl Write Usage", 30),
                new TableUtility.Column("Total Usage", 30)
        };
        TableUtility.Table cycleTable = new TableUtility.Table("Cycle Usage", true, cycleColumns, true, true, true);

        for (UsageSmsCycleDto cd : list) {
            cycleTable.addRow(cd.billingId, cd.cycleLabel,
                    PrcFormatter.format(cd.migrationReadConsumption),
                    PrcFormatter.format(cd.migrationWriteConsumption),
                    PrcFormatter.format(cd.replicationReadConsumption),
                    PrcFormatter.format(cd.replicationWriteConsumption),
                    DecFormatter.format(cd.migrationReadUsage),
                    DecFormatter.format(cd.migrationWriteUsage),
                    DecFormatter.format(cd.replicationReadUsage),
                    DecFormatter.format(cd.replicationWriteUsage),
                    DecFormatter.format(cd.usageTotal));
        }
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(projTable, cycleTable);
        return stack.toString();
    }

    /**
     * Serves both current and past cycles; current only picks the title. Owner rows follow a
     * precedence: a non-null appId adds App Id and App Name, otherwise a non-null projectId adds
     * the project pair, and with neither only the cycle rows and totals appear. When usageItemized
     * is not null, an item table follows with consumption at six decimals and usage at two.
     */
    private String renderItemizedUsage(Object result, boolean current) {
        if (!(result instanceof UsageSummaryDto)) {
            return result.toString();
        }
        UsageSummaryDto ud = (UsageSummaryDto)result;
        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        String title = current ? "Current Usage Summary" : "Usage Summary";
        TableUtility.Table table = new TableUtility.Table(title, true, columns, false, true, true);

        table.addRow("Billing Id", ud.billingId);
        table.addRow("Label", ud.cycleLabel);
        if (ud.appId != null) {
            table.addRow("App Id", ud.appId);
            table.addRow("App Name", ud.appName);
        } else if (ud.projectId != null) {
            table.addRow("Project Id", ud.projectId);
            table.addRow("Project Name", ud.projectName);
        }
        table.addRow("Usage Total", DecFormatter.format(ud.usageTotal));
        table.addRow("Usage Credit", DecFormatter.format(ud.usageCredit));
        table.addRow("Usage Balance", DecFormatter.format(ud.usageBalance));
        table.addRow("Usage Unit", ud.usageUnit);

        // A null item list returns just the summary table; an empty one adds the item table with
        // headers only.
        List<UsageItemDto> list = ud.usageItemized;
        if (list == null) {
            return table.toString();
        }
        TableUtility.Column[] itemColumns = new TableUtility.Column[]{
                new TableUtility.Column("Item Id", 15),
                new TableUtility.Column("Item Name", 30),
                new TableUtility.Column("Component Type", 20),
                new TableUtility.Column("Consumption Total", 30),
                new TableUtility.Column("Consumption Credit", 30),
                new TableUtility.Column("Consumption Balance", 30),
                new TableUtility.Column("Consumption Unit", 20),
                new TableUtility.Column("Usage Total", 30),
                new TableUtility.Column("Usage Credit", 30),
                new TableUtility.Column("Usage Balance", 30),
                new TableUtility.Column("Usage Unit", 15)
        };
        TableUtility.Table itemTable = new TableUtility.Table("Itemized Usage", true, itemColumns, true, true, true);

        // Each item row shows consumption total, credit and balance through PrcFormatter and the
        // matching usage figures through DecFormatter, each followed by its unit.
        for (UsageItemDto ui : list) {
            itemTable.addRow(ui.itemId, ui.itemName, ui.componentType,
                    PrcFormatter.format(ui.consumptionTotal), PrcFormatter.format(ui.consumptionCredit),
                    PrcFormatter.format(ui.consumptionBalance), ui.consumptionUnit,
                    DecFormatter.format(ui.usageTotal), DecFormatter.format(ui.usageCredit),
                    DecFormatter.format(ui.usageBalance), ui.usageUnit);
        }
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(table, itemTable);
        return stack.toString();
    }

    /**
     * Summarizes one item's consumption in a billing cycle and lists the components that
     * contributed to it. Here projectId is checked before appId, which is the reverse of
     * renderItemizedUsage. So a DTO carrying both ids shows the project here but the application
     * there.
     */
    private String renderAggregatedConsumption(Object result) {
        if (!(result instanceof ConsumptionAggregatedDto)) {
            return result.toString();
        }
        ConsumptionAggregatedDto cd = (ConsumptionAggregatedDto)result;
        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table summary = new TableUtility.Table("Component Usage", true, columns, false, true, true);

        summary.addRow("Billing Id", cd.billingId);
        summary.addRow("Label", cd.cycleLabel);
        // nested becomes true only when neither owner id is set. The summary then names no owner,
        // and each component row must carry its own owner instead.
        boolean nested = false;
        if (cd.projectId != null) {
            summary.addRow("Project Id", cd.projectId);
            summary.addRow("Project Name", cd.projectName);
        } else if (cd.appId != null) {
            summary.addRow("App Id", cd.appId);
            summary.addRow("App Name", cd.appName);
        } else {
            nested = true;
        }
        summary.addRow("Item Id", cd.itemId);
        summary.addRow("Item Name", cd.itemName);
        summary.addRow("Component Type", cd.componentType);
        summary.addRow("Consumption Total", PrcFormatter.format(cd.consumptionTotal));
        summary.addRow("Consumption Credit", PrcFormatter.format(cd.consumptionCredit));
        summary.addRow("Consumption Balance", PrcFormatter.format(cd.consumptionBalance));
        summary.addRow("Consumption Unit", cd.consumptionUnit);
        summary.addRow("Usage Total", DecFormatter.format(cd.usageTotal));
        summary.addRow("Usage Credit", DecFormatter.format(cd.usageCredit));
        summary.addRow("Usage Balance", DecFormatter.format(cd.usageBalance));
        summary.addRow("Usage Unit", cd.usageUnit);

        // A null component list returns the summary alone, whatever nested is.
        List<ConsumptionComponentDto> list = cd.components;
        if (list == null) {
            return summary.toString();
        }
        TableUtility.Table cons;
        // With an owner already named in the summary, each component row needs only its id, name
        // and consumption.
        if (!nested) {
            TableUtility.Column[] columnsList = new TableUtility.Column[]{
                    new TableUtility.Column("Component Id", 40),
                    new TableUtility.Column("Component Name", 30),
                    new TableUtility.Column("Consumption", 30)
            };
            cons = new TableUtility.Table("Component Consumptions", true, columnsList, true, true, true);
            for (ConsumptionComponentDto cc : list) {
                cons.addRow(cc.componentId, cc.componentName, PrcFormatter.format(cc.consumptionValue));
            }
        } else if (Configs.isSmsProduct()) {
            TableUtility.Column[] columnsList = new TableUtility.Column[]{
                    new TableUtility.Column("Component Id", 40),
                    new TableUtility.Column("Component Name", 30),
                    new TableUtility.Column("Project Id", 40),
                    new TableUtility.Column("Project Name", 30),
                    new TableUtility.Column("Consumption", 30)
            };
            cons = new TableUtility.Table("Component Consumptions", true, columnsList, true, true, true);
            for (ConsumptionComponentDto cc : list) {
                cons.addRow(cc.componentId, cc.componentName, cc.projectId, cc.projectName,
                        PrcFormatter.format(cc.consumptionValue));
            }
        } else {
            TableUtility.Column[] columnsList = new TableUtility.Column[]{
                    new TableUtility.Column("Component Id", 40),
                    new TableUtility.Column("Component Name", 30),
                    new TableUtility.Column("App Id", 40),
                    new TableUtility.Column("App Name", 30),
                    new TableUtility.Column("Consumption", 30)
            };
            cons = new TableUtility.Table("Component Consumptions", true, columnsList, true, true, true);
            for (ConsumptionComponentDto cc : list) {
                cons.addRow(cc.componentId, cc.componentName, cc.appId, cc.appName,
                        PrcFormatter.format(cc.consumptionValue));
            }
        }
        // The item summary comes first in the stack and the component table second.
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(summary, cons);
        return stack.toString();
    }

    /**
     * Unlike the aggregated view, the owner rows here are chosen by Configs.isSmsProduct() rather
     * than by which ids are set, so a null projectId or appId is still written as a row. When the
     * drilled list is present, it adds one row per metering record with its generation time,
     * server id and consumption.
     */
    private String renderDrilledConsumption(Object result) {
        if (!(result instanceof ConsumptionComponentDto)) {
            return result.toString();
        }
        ConsumptionComponentDto cd = (ConsumptionComponentDto)result;
        TableUtility.Column[] compColumns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table comp = new TableUtility.Table("Drilled Usage", true, compColumns, false, true, true);

        comp.addRow("Component Id", cd.componentId);
        comp.addRow("Component Name", cd.componentName);
        if (Configs.isSmsProduct()) {
            comp.addRow("Project Id", cd.projectId);
            comp.addRow("Project Name", cd.projectName);
        } else {
            comp.addRow("App Id", cd.appId);
            comp.addRow("App Name", cd.appName);
        }
        comp.addRow("Item Id", cd.itemId);
        comp.addRow("Item Name", cd.itemName);
        comp.addRow("Component Type", cd.componentType);
        comp.addRow("Consumption", PrcFormatter.format(cd.consumptionValue));
        comp.addRow("Unit", cd.consumptionUnit);

        // A null drilled list returns only the component table.
        List<ConsumptionDrilledDto> list = cd.drilled;
        if (list == null) {
            return comp.toString();
        }

        TableUtility.Column[] itemColumns = new TableUtility.Column[]{
                new TableUtility.Column("Metering Id", 15),
                new TableUtility.Column("Generated At", 30),
                new TableUtility.Column("Server Id", 40),
                new TableUtility.Column("Consumption", 30)
        };
        TableUtility.Table cons = new TableUtility.Table("Component Consumptions", true, itemColumns, true, true, true);

        for (ConsumptionDrilledDto di : list) {
            cons.addRow(di.meteringId, IsoFormatter.format(di.generatedAt), di.serverId,
                    PrcFormatter.format(di.consumptionValue));
        }
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(comp, cons);
        return stack.toString();
    }

    /**
     * Builds one table holding both credit kinds: usage credits first, each with "-" in the
     * Adapter column, then consumption credits with their adapter. Usage amounts go through
     * DecFormatter and consumption amounts through PrcFormatter, so an award of 0.0005 shows as
     * "0" for a usage credit but "0.0005" for a consumption credit. Either list may be null and is
     * then skipped; if both are null the table has headers and no rows.
     */
    private String renderCredits(Object result, boolean remainOnly) {
        if (!(result instanceof CreditsDto)) {
            return result.toString();
        }
        CreditsDto cd = (CreditsDto)result;
        TableUtility.Column[] columns;
        // The SMS layout inserts Project Id and Project Name after Credit Type, giving ten columns
        // instead of eight. The addRow calls below must keep the same order.
        if (Configs.isSmsProduct()) {
            columns = new TableUtility.Column[]{
                    new TableUtility.Column("Credit Type", 15),
                    new TableUtility.Column("Project Id", 40),
                    new TableUtility.Column("Project Name", 30),
                    new TableUtility.Column("Adapter", 30),
                    new TableUtility.Column("Credit Id", 15),
                    new TableUtility.Column("Begin At", 30),
                    new TableUtility.Column("Expiry At", 30),
                    new TableUtility.Column("Credit Awarded", 30),
                    new TableUtility.Column("Credit Remaining", 30),
                    new TableUtility.Column("Credit Unit", 20)
            };
        } else {
            columns = new TableUtility.Column[]{
                    new TableUtility.Column("Credit Type", 15),
                    new TableUtility.Column("Adapter", 30),
                    new TableUtility.Column("Credit Id", 15),
                    new TableUtility.Column("Begin At", 30),
                    new TableUtility.Column("Expiry At", 30),
                    new TableUtility.Column("Credit Awarded", 30),
                    new TableUtility.Column("Credit Remaining", 30),
                    new TableUtility.Column("Credit Unit", 20)
            };
        }
        // remainOnly only changes the title here; which credits appear was already decided by the
        // flag passed to the processor.
        String title = remainOnly ? "Remaining Credits" : "Awarded Credits";
        TableUtility.Table table = new TableUtility.Table(title, true, columns, true, true, true);

        List<CreditAwardDto> udc = cd.usageCredits;
        if (udc != null) {
            for (CreditAwardDto cc : udc) {
                // The product check is repeated for each row so that the row's values line up with
                // the column set chosen above.
                if (Configs.isSmsProduct()) {
                    table.addRow("Usage", cc.projectId, cc.projectName, "-", cc.usageCreditId,
                            IsoFormatter.format(cc.beginAt), IsoFormatter.format(cc.expiryAt),
                            DecFormatter.format(cc.creditAwarded), DecFormatter.format(cc.creditRemaining),
                            cc.unit);
                } else {
                    table.addRow("Usage", "-", cc.usageCreditId, IsoFormatter.format(cc.beginAt),
                            IsoFormatter.format(cc.expiryAt), DecFormatter.format(cc.creditAwarded),
                            DecFormatter.format(cc.creditRemaining), cc.unit);
                }
            }
        }

        // Consumption credits are appended after all usage credits, so the two kinds never
        // interleave in the output.
        List<CreditAwardDto> cdc = cd.consumptionCredits;
        if (cdc != null) {
            for (CreditAwardDto cc : cdc) {
                if (Configs.isSmsProduct()) {
                    table.addRow("Consumption", cc.projectId, cc.projectName, cc.adapter, cc.consumptionCreditId,
                            IsoFormatter.format(cc.beginAt), IsoFormatter.format(cc.expiryAt),
                            PrcFormatter.format(cc.creditAwarded), PrcFormatter.format(cc.creditRemaining),
                            cc.unit);
                } else {
                    table.addRow("Consumption", cc.adapter, cc.consumptionCreditId,
                            IsoFormatter.format(cc.beginAt), IsoFormatter.format(cc.expiryAt),
                            PrcFormatter.format(cc.creditAwarded), PrcFormatter.format(cc.creditRemaining),
                            cc.unit);
                }
            }
        }
        return table.toString();
    }

    /**
     * Heads the output with the billing cycle and adds the project pair only for the SMS product,
     * then lists each credit utilization. A utilization with a usageCreditId is labelled Usage and
     * formatted to two decimals. Otherwise one with a consumptionCreditId is labelled Consumption
     * and formatted to six decimals. A utilization with neither id is left out.
     */
    private String renderAppliedCredits(Object result) {
        if (!(result instanceof CreditAppliedDto)) {
            return result.toString();
        }
        CreditAppliedDto cd = (CreditAppliedDto)result;
        TableUtility.Column[] header = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table table = new TableUtility.Table("Billing Cycle", true, header, false, true, true);

        table.addRow("Billing Id", cd.billingId);
        table.addRow("Label", cd.cycleLabel);
        if (Configs.isSmsProduct()) {
            table.addRow("Project Id", cd.projectId);
            table.addRow("Project Name", cd.projectName);
        }
        // A null utilization list returns just the billing header table.
        List<CreditUtilizationDto> list = cd.creditUtilizations;
        if (list == null) {
            return table.toString();
        }
        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Metering Id", 15),
                new TableUtility.Column("Credit Type", 15),
                new TableUtility.Column("Adapter", 30),
                new TableUtility.Column("Credit Id", 15),
                new TableUtility.Column("Credit Awarded", 30),
                new TableUtility.Column("Credit Applied", 30),
                new TableUtility.Column("Credit Unit", 15)
        };
        TableUtility.Table credits = new TableUtility.Table("Applied Credits", true, columns, true, true, true);
        for (CreditUtilizationDto cc : list) {
            // The usage id is tested first, so a utilization carrying both ids is shown once as
            // Usage.
            if (cc.usageCreditId != null) {
                credits.addRow(cc.meteringId, "Usage", cc.adapter, cc.usageCreditId,
                        DecFormatter.format(cc.creditAwarded), DecFormatter.format(cc.creditApplied), cc.unit);
            } else if (cc.consumptionCreditId != null) {
                credits.addRow(cc.meteringId, "Consumption", cc.adapter, cc.consumptionCreditId,
                        PrcFormatter.format(cc.creditAwarded), PrcFormatter.format(cc.creditApplied), cc.unit);
            }
        }
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(table, credits);
        return stack.toString();
    }

    /**
     * The credit's own kind decides the layout. A non-null usageCreditId gives the Usage Credit
     * layout without an Adapter row and with two-decimal amounts; otherwise the Consumption Credit
     * layout is used, with the adapter and six-decimal amounts. The same test is repeated for each
     * depletion row, so every applied amount is formatted by the parent credit's kind, not by
     * anything on the row.
     */
    private String renderCreditDepletions(Object result) {
        if (!(result instanceof CreditAwardDto)) {
            return result.toString();
        }
        CreditAwardDto cd = (CreditAwardDto)result;
        TableUtility.Column[] header = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table credit;
        if (cd.usageCreditId != null) {
            credit = new TableUtility.Table("Usage Credit", true, header, false, true, true);

            credit.addRow("Credit Id", cd.usageCreditId);
            if (Configs.isSmsProduct()) {
                credit.addRow("Project Id", cd.projectId);
                credit.addRow("Project Name", cd.projectName);
            }
            credit.addRow("Begin At", IsoFormatter.format(cd.beginAt));
            credit.addRow("Expiry At", IsoFormatter.format(cd.expiryAt));
            credit.addRow("Credit Awarded", DecFormatter.format(cd.creditAwarded));
            credit.addRow("Credit Remaining", DecFormatter.format(cd.creditRemaining));
            credit.addRow("Credit Unit", cd.unit);
        } else {
            credit = new TableUtility.Table("Consumption Credit", true, header, false, true, true);

            credit.addRow("Credit Id", cd.consumptionCreditId);
            if (Configs.isSmsProduct()) {
                credit.addRow("Project Id", cd.projectId);
                credit.addRow("Project Name", cd.projectName);
            }
            credit.addRow("Adapter", cd.adapter);
            credit.addRow("Begin At", IsoFormatter.format(cd.beginAt));
            credit.addRow("Expiry At", IsoFormatter.format(cd.expiryAt));
            credit.addRow("Credit Awarded", PrcFormatter.format(cd.creditAwarded));
            credit.addRow("Credit Remaining", PrcFormatter.format(cd.creditRemaining));
            credit.addRow("Credit Unit", cd.unit);
        }
        // A null depletion list returns only the credit's Key/Value table.
        List<CreditDepletionDto> list = cd.creditDepletions;
        if (list == null) {
            return credit.toString();
        }

        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Billing Id", 15),
                new TableUtility.Column("Metering Id", 15),
                new TableUtility.Column("Credit Applied", 30),
                new TableUtility.Column("Credit Unit", 15)
        };
        TableUtility.Table credits = new TableUtility.Table("Credit Depletions", true, columns, true, true, true);
        for (CreditDepletionDto cc : list) {
            if (cd.usageCreditId != null) {
                credits.addRow(cc.billingId, cc.meteringId, cc.adapter, DecFormatter.format(cc.creditApplied));
            } else {
                credits.addRow(cc.billingId, cc.meteringId, cc.adapter, PrcFormatter.format(cc.creditApplied));
            }
        }
        // The credit description comes first in the stack and its depletions second.
        TableUtility.TableStack stack = new TableUtility.TableStack();
        stack.add(credit, credits);
        return stack.toString();
    }

    /**
     * Shows only the bootstrap brokers and the broker version from the config DTO, one Key/Value
     * row each.
     */
    private String renderKafkaConfig(Object result) {
        if (!(result instanceof ConfigKafkaDto)) {
            return result.toString();
        }
        ConfigKafkaDto cd = (ConfigKafkaDto)result;
        TableUtility.Column[] columns = new TableUtility.Column[]{
                new TableUtility.Column("Key", 30),
                new TableUtility.Column("Value", 30)
        };
        TableUtility.Table config = new TableUtility.Table("Kafka Config", true, columns, false, true, true);

        config.addRow("Bootstrap Brokers", cd.bootstrapBrokers);
        config.addRow("Broker Version", cd.brokerVersion);
        return config.toString();
    }
}
