/*
 * Keeps an ordered list of child nodes and passes measuring, updating and state dispatch down to
 * them. addChild and removeChild keep each child's parent link in step with the list. measure
 * sizes children against this node's measured size, while updateChildren uses getWidth and
 * getHeight and does not descend into nested RootNode children. updateRecursively then reaches
 * those subtrees as well.
 */
package com.bytedance.bdtracker;

import java.util.ArrayList;

public class CompositeNode extends Node {
   protected ArrayList<Node> children = new ArrayList<>();

   @Override
   public void reset() {
      this.children.clear();
      super.reset();
   }

   /**
    * The child is appended before it is detached from its old parent, and the cast requires any
    * existing parent to be a CompositeNode. Re-adding a child to the same parent moves it to the
    * end: children [a, b] and addChild(a) give [a, b, a]. removeChild then drops the first a,
    * leaving [b, a], and the parent is set back to this.
    */
   public void addChild(Node child) {
      this.children.add(child);
      if(child.getParent() != null) {
         ((CompositeNode)child.getParent()).removeChild(child);
      }

      child.setParent(this);
   }

   public void removeChild(Node child) {
      this.children.remove(child);
      child.setParent(null);
   }

   // Walks up the parent chain and returns the outermost RootNode (this node counts too).
   public RootNode findRootNode() {
      Node node = this.getParent();
      // Each RootNode found further up overwrites this value, which is how the outermost one wins.
      // The result is null when neither this node nor any ancestor is a RootNode.
      RootNode root = this instanceof RootNode ? (RootNode)this : null;

      for(; node != null; node = node.getParent()) {
         if(node instanceof RootNode) {
            root = (RootNode)node;
         }
      }

      return root;
   }

   @Override
   public void measure(int width, int height) {
      super.measure(width, height);
      int size = this.children.size();

      for(int index = 0; index < size; ++index) {
         this.children.get(index).measure(this.getMeasuredWidth(), this.getMeasuredHeight());
      }

   }

   @Override
   public void updateChildren() {
      super.updateChildren();
      if(this.children == null) {
         return;
      }

      int size = this.children.size();

      for(int index = 0; index < size; ++index) {
         Node child = this.children.get(index);
         child.measure(this.getWidth(), this.getHeight());
         // RootNode children are measured here, but their subtrees are left for updateRecursively.
         if(!(child instanceof RootNode)) {
            child.updateChildren();
         }
      }
   }

   public void updateRecursively() {
      this.updateChildren();
      if(this.children == null) {
         return;
      }

      int size = this.children.size();

      for(int index = 0; index < size; ++index) {
         Node child = this.children.get(index);
         if(child instanceof CompositeNode) {
            ((CompositeNode)child).updateRecursively();
         }
      }
   }

   @Override
   public void dispatchState(NodeState state) {
      // This node receives the state before its children, and the children receive it in list
      // order.
      super.dispatchState(state);
      int size = this.children.size();

      for(int index = 0; index < size; ++index) {
         this.children.get(index).dispatchState(state);
      }

   }

   public void clearChildren() {
      this.children.clear();
   }
}
