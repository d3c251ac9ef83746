package com.oplus.ocloud;

public final class R {
}
