// Stand-in for the ItemsAdder API class dev.lone.itemsadder.api.ItemsAdder (written for this project's calls).
package dev.lone.itemsadder.api;

/** The project only creates one to mark that ItemsAdder is present; its custom blocks are armor stands in the world. */
public class ItemsAdder {
}
