package com.telrelin.doggiesnewvehicle.api.combat;

/** Marker for DNV hull targets. */
public interface DnvHullTarget {}
