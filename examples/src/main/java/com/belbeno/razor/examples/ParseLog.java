package com.belbeno.razor.examples;

import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.EventParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Parses each line of stdin with the default EventParser for a product and prints its canonical values.
 * Usage: ParseLog VENDOR MODEL TYPE [TIME_ZONE]
 */
public final class ParseLog {
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: ParseLog VENDOR MODEL TYPE [TIME_ZONE]");
            System.exit(2);
        }
        Product product = new Product(args[0], args[1], "", Product.Type.valueOf(args[2]));
        ProductSettings settings = new ProductSettings(product, args.length > 3 ? args[3] : "UTC");
        EventParser parser = EventParser.getDefaultInstance();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            System.out.println(parser.parse(settings, line));
        }
    }
}
