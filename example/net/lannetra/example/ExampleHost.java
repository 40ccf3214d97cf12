package net.lannetra.example;

public final class ExampleHost {
    public static void main(String[] args) {
    }
}
