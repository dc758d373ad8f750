package com.apptimize;

class Defaults2 {
    public static int value = 4;
}
