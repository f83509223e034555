/*
 * Records a simulation run step by step and turns it into JSON. Each tick snapshots the market's
 * quote prices and the wallet's balances under the current step, then moves the step on; trades
 * logged through logTrade and logBBookTrade are filed under whatever step is current when they
 * arrive. After the run, fillTradeGaps and computeGains complete the per-step data, and asJson
 * writes either the raw maps or a LogBookForExport that flattens them into lists and a status.
 */
package com.mivetix.lauzhack.evolution;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivetix.lauzhack.evolution.api.Currency;
import com.mivetix.lauzhack.evolution.api.MarketProfile;
import com.mivetix.lauzhack.evolution.api.Price;
import com.mivetix.lauzhack.evolution.api.Trade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LogBook implements Tickable {

    // tick counter
    private AtomicInteger step = new AtomicInteger(0);

    // the list of trades paid by the players per step
    @JsonProperty
    ConcurrentSkipListMap<Integer, List<Trade>> tradesByStep = new ConcurrentSkipListMap<>(Integer::compareTo);

    // the balances per currency, per step
    @JsonProperty
    ConcurrentSkipListMap<Integer, Map<Currency, BigDecimal>> balancesByStep = new ConcurrentSkipListMap<>(Integer::compareTo);

    // the prices in CHF, per step
    @JsonProperty
    ConcurrentSkipListMap<Integer, Map<Currency, Price>> pricesByStep = new ConcurrentSkipListMap<>(Integer::compareTo);

    // the list of trades paid by the B Book
    @JsonProperty
    ConcurrentSkipListMap<Integer, List<Trade>> bBookTradesByStep = new ConcurrentSkipListMap<>(Integer::compareTo);

    // the gains in CHF of the player, per step
    @JsonProperty
    ConcurrentSkipListMap<Integer, BigDecimal> gainsByStep = new ConcurrentSkipListMap<>(Integer::compareTo);

    private Market market;
    private final String team;
    private final Integer seed;
    private final MarketProfile profile;
    /**
     * Must be set before the first tick, which reads its balances.
     */
    private Wallet bank;

    public LogBook(Market market, String team, Integer seed, MarketProfile profile) {
        this.market = market;
        this.team = team;
        this.seed = seed;
        this.profile = profile;
    }

    public void setBank(Wallet bank) {
        this.bank = bank;
    }

    /**
     * Trades logged before the first tick land in step 0, next to the snapshot that tick takes;
     * those logged after it go to step 1, and so on.
     */
    public void logTrade(Trade trade) {
        tradesByStep.putIfAbsent(step.get(), new ArrayList<>());
        tradesByStep.get(step.get()).add(trade);
    }

    public void logBBookTrade(Trade trade) {
        bBookTradesByStep.putIfAbsent(step.get(), new ArrayList<>());
        bBookTradesByStep.get(step.get()).add(trade);
    }

    @Override
    public synchronized void tick() {
        // add prices
        for (ExchangeRate quote : market.quotes) {
            Price price = new Price(quote.baseCurrency, quote.quoteCurrency, quote.rate, quote.spread);
            // A step's price map appears only once a quote exists. Prices are keyed by base
            // currency, so two quotes with the same base keep only the last one.
            pricesByStep.putIfAbsent(this.step.get(), new HashMap<>());
            pricesByStep.get(this.step.get()).put(quote.baseCurrency, price);
        }

        // add bank balances for this step
        for(Map.Entry<Currency, BigDecimal> entry : this.bank.balances.entrySet()) {
            Currency c = entry.getKey();
            BigDecimal v = entry.getValue();
            // BigDecimal is immutable, so storing the wallet's values freezes this step's balances
            // even as later trades replace them. An empty wallet leaves the step without an entry,
            // and computeGains and fillTradeGaps then skip that step.
            this.balancesByStep.putIfAbsent(this.step.get(), new HashMap<>());
            this.balancesByStep.get(this.step.get()).put(c, v);
        }
        this.step.incrementAndGet();
    }

    /**
     * Gives every step that has a balance snapshot an empty trade list if none was logged, so the
     * exported trade collections line up step by step with the balance buckets.
     */
    public void fillTradeGaps() {
        this.balancesByStep.forEach((step, __) -> {
           this.bBookTradesByStep.putIfAbsent(step, new ArrayList<>());
           this.tradesByStep.putIfAbsent(step, new ArrayList<>());
        });
    }

    public void computeGains() {
        // Needs a step 0 snapshot that holds CHF; every gain is measured against that CHF amount
        // alone.
        final BigDecimal initialBalanceCHF = this.balancesByStep.get(0).get(Currency.CHF);

        this.balancesByStep.forEach((step, balanceInStep) -> {
            // we need to convert every position in CHF
           BigDecimal newBalance = balanceInStep.entrySet().stream().map((en) -> {
               Currency currency = en.getKey();
               BigDecimal amount = en.getValue();
               if (currency == Currency.CHF) {
                   return amount;
               } else {
                   // we compute the position
                   BigDecimal rate = pricesByStep.get(step).get(currency).rate;
                   // A price must exist for the currency at the same step. For example, CHF 1000
                   // plus EUR 100 at rate 1.09 gives 1000 + 109.00 = 1109.00, and with a starting
                   // CHF 1000 the gain is 109.00.
                   return amount.multiply(rate).setScale(2, RoundingMode.HALF_EVEN);
               }
           }).reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

           // we compute the gain from the start
            this.gainsByStep.put(step, newBalance.subtract(initialBalanceCHF));
        });
    }



    /**
     * With noOptimisation set, the annotated per-step maps are written as they are; otherwise the
     * flattened export view is written. Serialization errors are rethrown unchecked.
     */
    public String asJson(boolean noOptimisation) {
        try {
           if (noOptimisation) {
                return new ObjectMapper().writeValueAsString(this);
           } else {
                return new ObjectMapper().writeValueAsString(new LogBookForExport(this));
           }
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public class LogBookForExport {

        @JsonProperty
        public String status;

        @JsonProperty
        public String team;

        @JsonProperty
        public Integer seed;

        @JsonProperty
        public MarketProfile profile;

        @JsonProperty
        public BigDecimal perf;

        @JsonProperty
        public Collection<List<Trade>> trades;

        @JsonProperty
        public Collection<List<Trade>> bBookTrades;

        @JsonProperty
        public Collection<BigDecimal> chfGain;

        @JsonProperty
        public Map<Currency, List<BigDecimal>> buckets;

        @JsonProperty
        public Map<Currency, List<BigDecimal>> prices;

        public LogBookForExport(LogBook from) {
            this.status = "SUCCESS";
            this.team = from.team;
            this.seed = from.seed;
            this.profile = from.profile;
            this.perf = BigDecimal.ZERO;
            this.trades = from.tradesByStep.values();
            this.bBookTrades = from.bBookTradesByStep.values();
            this.chfGain = from.gainsByStep.values();
            // Needs computeGains to have run first, because with no gains lastEntry returns null.
            // The final gain becomes the performance, and a negative one marks the run POOR.
            this.perf = from.gainsByStep.lastEntry().getValue();
            if (this.perf.compareTo(BigDecimal.ZERO) < 0) {
                this.status = "POOR";
            }

            this.buckets = new HashMap<>();
            for(Currency c : Currency.values()) {
                this.buckets.put(c, new ArrayList<>());
            }

            from.balancesByStep.forEach((step, balance) -> {

                // Every currency gets one entry per step, 0 when absent, so all bucket lists have
                // the same length. Any negative balance sets FAILED, which overrides POOR.
                for(Currency c : Currency.values()) {
                    BigDecimal amount = BigDecimal.ZERO;
                    if (balance != null && balance.containsKey(c)) {
                        amount = balance.get(c);
                        if (amount.compareTo(BigDecimal.ZERO) < 0) {
                            this.status = "FAILED";
                        }
                    }
                    this.buckets.get(c).add(amount);
                }
            });

            this.prices = new HashMap<>();
            for(Currency c : Currency.values()) {
                this.prices.put(c, new ArrayList<>());
            }

            from.pricesByStep.forEach((step, price) -> {

                for(Currency c : Currency.values()) {
                    // A currency without a price at a step is recorded as 1.
                    BigDecimal amount = BigDecimal.ONE;
                    if (price != null && price.containsKey(c)) {
                        amount = price.get(c).rate;
                    }
                    this.prices.get(c).add(amount);
                }
            });
        }

    }
}
