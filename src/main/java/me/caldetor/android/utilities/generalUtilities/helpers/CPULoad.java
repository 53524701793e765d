/*
 * Holds one immutable set of tick counters from a /proc/stat cpu line, with sums and a usage
 * percentage derived from them. The raw counters are cumulative since boot. getLoadDifference
 * subtracts an earlier snapshot, so the percentage of the result covers only the time between the
 * two reads.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import java.util.Locale;

@SuppressWarnings("unused")
public class CPULoad {

    public final long User;

    public final long Nice;

    public final long System;

    public final long Idle;

    public final long IOWait;

    public final long IRQ;

    public final long SoftIRQ;

    public final long Steal;

    public final long Guest;

    public final long GuestNice;

    /**
     * Package-private, so only classes in this package create instances.
     */
    CPULoad(long user, long nice, long system, long idle, long iowait, long irq, long softirq, long steal, long guest, long guestNice) {

        User = user;

        Nice = nice;

        System = system;

        Idle = idle;

        IOWait = iowait;

        IRQ = irq;

        SoftIRQ = softirq;

        Steal = steal;

        Guest = guest;

        GuestNice = guestNice;

    }

    @Override
    public String toString() {

        return String.format(Locale.getDefault(), "Total Used %%: %02.2f%%, Total CPU: %d, Total Idle: %d, Total Used: %d, User: %d, Nice: %d, System: %d, Idle: %d, IOWait: %d, IRQ: %d, SoftIRQ: %d, Steal: %d, Guest: %d, GuestNice: %d ", TotalPercentageUsed(), TotalCPU(), TotalIdle(), TotalUsed(), User, Nice, System, Idle, IOWait, IRQ, SoftIRQ, Steal, Guest, GuestNice);

    }

    public long TotalCPU() {

        // Guest and GuestNice are not part of the sum, so TotalUsed and the percentage leave them
        // out.
        return User + Nice + System + Idle + IOWait + IRQ + SoftIRQ + Steal;

    }

    public long TotalIdle() {

        return IOWait + Idle;

    }

    public long TotalUsed() {

        return TotalCPU() - TotalIdle();

    }

    public float TotalPercentageUsed() {

        // Guards the all-zero load, which would otherwise divide zero by zero.
        if (TotalCPU() == 0) {

            return 0;

        }

        // For example, a total of 1000 with Idle plus IOWait of 250 gives 750 used, which is 75.0.
        return ((float) TotalUsed()) / TotalCPU() * 100;

    }

    public CPULoad getLoadDifference(CPULoad old) {

        // Pass the earlier snapshot as old. For example, User 500 against an old 450 gives 50, and
        // any counter smaller than its old value gives 0 instead of a negative count.
        long u = User - old.User > 0 ? (User - old.User) : 0;

        long n = Nice - old.Nice > 0 ? (Nice - old.Nice) : 0;

        long s = System - old.System > 0 ? (System - old.System) : 0;

        long i = Idle - old.Idle > 0 ? (Idle - old.Idle) : 0;

        long io = IOWait - old.IOWait > 0 ? (IOWait - old.IOWait) : 0;

        long iq = IRQ - old.IRQ > 0 ? (IRQ - old.IRQ) : 0;

        long siq = SoftIRQ - old.SoftIRQ > 0 ? (SoftIRQ - old.SoftIRQ) : 0;

        long st = Steal - old.Steal > 0 ? (Steal - old.Steal) : 0;

        long g = Guest - old.Guest > 0 ? (Guest - old.Guest) : 0;

        long gn = GuestNice - old.GuestNice > 0 ? (GuestNice - old.GuestNice) : 0;

        return new CPULoad(u, n, s, i, io, iq, siq, st, g, gn);

    }

}
