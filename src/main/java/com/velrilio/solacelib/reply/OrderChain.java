/*
 * Collects the replies for one order into a chain and keeps running totals from them. addReply is
 * the only way in: it switches on each reply's status, stores the reply, and updates the quantity
 * totals, the time-in-force flag, the latest time and the finished flag. equals uses orderKey
 * alone. hashCode and compareTo read the snapshot when one is set, and otherwise the first stored
 * reply.
 */
package com.velrilio.solacelib.reply;

import com.velrilio.solacelib.ReportState;
import com.velrilio.solacelib.StockOrderCondition;
import com.velrilio.solacelib.market.Product;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderChain implements Serializable, Cloneable, Comparable {
    private String orderKey;
    /**
     * Taken from a normal reply without rule info, or from a rule-info reply while it is still 0;
     * reductions compare it with reducedQty + filledQty.
     */
    private int totalQty = 0;
    /**
     * Sum of price times quantity over the deals that are counted; for example, 2 at 100 and 3 at
     * 105 give 515, and 515 / 5 gives an average of 103.
     */
    private double dealAmount = 0;
    private int filledQty = 0;
    private int reducedQty = 0;
    /**
     * Set for IOC or FOK on a normal reply without rule info, but only for IOC on a replace; once
     * it is set, any nonzero deal finishes the chain.
     */
    private boolean immediateOrCancel = false;


    /**
     * Replies are kept in arrival order, except that normal replies go to the front, or just
     * behind a leading side 'A' normal reply.
     */
    private ArrayList<OrderReply> replies = new ArrayList<>();

    /**
     * While this is empty, deals of any order kind are counted.
     */
    private String exchangeKey = "";
    private OrderReplySnapshot snapshot;


    private String lastTime;
    private boolean finished = false;

    private OrderReply buyReply;
    private OrderReply sellReply;

    public String getOrderKey() {
        return orderKey;
    }

    public void addReply(OrderReply reply) {
        switch (reply.getStatus()) {
            case rsNormal:
                if (reply.hasRuleInfo()) {
                    if (this.lastTime==null) this.lastTime = reply.getTime();
                }else {
                    this.lastTime = reply.getTime();
                }
                if (!reply.hasRuleInfo()) {
                    this.totalQty = reply.getQty();
                    this.immediateOrCancel = reply.getTimeInForce() == StockOrderCondition.socIOC || reply.getTimeInForce() == StockOrderCondition.socFOK;
                    this.exchangeKey = reply.getOrderKind();
                    if (reply.getSide() == 'A')
                        this.buyReply = reply;
                    else if (reply.getSide() == 'B')
                        this.sellReply = reply;
                    if (reply.getOrderFlag() == 'Y') {
                    } else if (reply.getOrderFlag() == 'E') {
                        // Order flag 'E' already finishes the chain at the normal stage; 'Y' and
                        // other flags leave it open.
                        this.finished = true;
                        reply.getExtraTag();
                    }
                }else {
                    // Rule-info replies only fill gaps and never replace a side reply or a nonzero
                    // total set earlier.
                    if (reply.getSide() == 'A' && buyReply == null)
                        this.buyReply = reply;
                    else if (reply.getSide() == 'B' && sellReply == null)
                        this.sellReply = reply;
                    if (this.totalQty ==0) this.totalQty = reply.getQty();
                }

                if (replies.size() > 0) {
                    OrderReply firstReply = replies.get(0);
                    // Inserting at index 1 keeps a leading side 'A' normal reply first; the break
                    // leaves the switch, so the formatting calls below run only for replies put at
                    // the front or appended.
                    if (firstReply.getSide() == 'A' && firstReply.getStatus() == ReportState.rsNormal) {
                        replies.add(1, reply);
                        break;
                    } else
                        replies.add(0, reply);
                } else
                    replies.add(reply);

                String formattedBuyPrice = reply.formatBidPrice();
                String formattedPrice = reply.formatTriggerPrice();

                StockOrderCondition tif = reply.getTimeInForce();
                int pt = reply.getPriceType();

                break;
            case rsCancel:
                replies.add(reply);
                // Only a cancel without rule info finishes the chain; |= keeps any earlier
                // finished state.
                this.finished |= !reply.hasRuleInfo();
                if (!reply.hasRuleInfo()) this.lastTime = reply.getTime();
                if (reply.getSide() == 'B' && sellReply != null)
                    this.buyReply = sellReply;

                if (reply.getOrderFlag() == 'Y') {
                } else if (reply.getOrderFlag() == 'E') {
                    reply.getExtraTag();
                }
                break;
            case rsReduce:
                replies.add(reply);
                if (!reply.hasRuleInfo()) {
                    this.lastTime = reply.getTime();
                    this.buyReply = reply;
                    // For a reduce reply with position effect C, getQty gives filled minus
                    // reduced, so that difference is what gets added; for example, total 10,
                    // filled 4 and a reduction of 6 finish the chain.
                    this.reducedQty += reply.getQty();
                    // The chain finishes once the summed reduced and filled quantities equal the
                    // total quantity.
                    if (this.totalQty == this.reducedQty + this.filledQty)
                        this.finished = true;
                }
                break;
            case rsReplace:
                replies.add(reply);
                if (!reply.hasRuleInfo()) {
                    this.immediateOrCancel = reply.getTimeInForce() == StockOrderCondition.socIOC;
                    formattedPrice = reply.formatBidPrice();
                    tif = reply.getTimeInForce();
                    pt = reply.getPriceType();
                    this.buyReply = reply;
                    this.lastTime = reply.getTime();

                }
                break;
            case rsDeal:
                Product product = reply.findProduct();
                replies.add(reply);
                this.lastTime = reply.getTime();
                // A zero-quantity deal finishes the chain before the totals are touched.
                if (reply.getDealQty() == 0) {
                    this.finished = true;
                    break;
                }
                if (immediateOrCancel) {
                    finished = true;
                }
                // Outside categories TS and TF, a deal whose order kind differs from a non-empty
                // exchangeKey is left out of the totals, but it is still stored and still updates
                // lastTime and finished.
                if (!(reply.getCategory()).equals("TS") && !(reply.getCategory()).equals("TF")) {
                    if (!exchangeKey.equals(reply.getOrderKind()))
                        if (!exchangeKey.isEmpty())
                            break;
                }
                int qty = reply.getDealQty();
                double price = reply.getDealPrice1();
                this.dealAmount += price * qty;
                this.filledQty += qty;
                if (product != null) product.formatPrice(this.dealAmount / this.filledQty);
                break;
            case rsReturn:
                replies.add(reply);
                this.buyReply = reply;
                break;
            default:
                replies.add(reply);
                break;
        }
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public boolean hasSnapshot() {
        return snapshot != null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy is shallow: the new list holds the same reply objects, and the snapshot and
        // side replies are shared with the original.
        OrderChain copy = (OrderChain) super.clone();
        copy.replies = new ArrayList<>(replies);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        // o must be an OrderChain, and this chain's orderKey must be non-null.
        OrderChain rhs = (OrderChain) o;
        return rhs.getOrderKey().equals(getOrderKey());
    }

    @Override
    public int hashCode() {
        String firstStockNo = "";

        // A snapshot time of "000000", or a first-reply time of "00:00:00", yields 0. Otherwise
        // the stock name is parsed as a number: the snapshot name whole, the reply name without
        // its first character, so "X1234" gives 1234.
        if (hasSnapshot()) {
            OrderReplySnapshot firstReply = snapshot;
            if (firstReply != null) {
                if (firstReply.getTime().equals("000000")) return 0;
                firstStockNo = firstReply.getStockName();
            }
        } else {
            if (replies == null || replies.isEmpty()) return 0;
            if(replies!=null && !replies.isEmpty()){
                if (replies.get(0).getTime().equals("00:00:00")) return 0;
                firstStockNo = replies.get(0).getStockName().substring(1);
            }else {
                return -1;
            }
        }

        return Integer.parseInt(firstStockNo);

    }

    @Override
    public int compareTo(Object o) {
        OrderChain rhs = (OrderChain)o;
        String myKey = "";
        // Each key is memo, an underscore, then time, from the snapshot or else the first reply;
        // it is empty when neither exists.
        if (hasSnapshot()) {
            OrderReplySnapshot s = snapshot;
            if(s!=null){
                myKey = s.getMemo() + "_" + s.getTime();
            }
        } else {
            if(replies!=null && !replies.isEmpty()){
                OrderReply firstReply = replies.get(0);
                myKey = firstReply.getMemo() + "_" + firstReply.getTime();
            }
        }
        String targetKey = "";
        if (rhs.hasSnapshot()) {
            OrderReplySnapshot s = rhs.snapshot;
            if(s!=null){
                targetKey = s.getMemo() + "_" + s.getTime();
            }
        } else {
            if(rhs.replies!=null && !rhs.replies.isEmpty()){
                OrderReply firstReply = rhs.replies.get(0);
                targetKey = firstReply.getMemo() + "_" + firstReply.getTime();
            }
        }
        // The operands are swapped, so larger keys sort first: "A_10:00:00" comes before
        // "A_09:00:00".
        return targetKey.compareTo(myKey);

    }

    @Override
    public String toString() {
        if (snapshot == null)
            return replies.toString();
        else
            return replies.toString() + " && " + snapshot.toString();
    }
}
