// Binding class for res/layout/activity_home.xml, written in the form the data-binding compiler generates.
package com.jaldenor.keep.databinding;

import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Abstract holder for eight views of the home layout as public final fields assigned only in the
 * constructor.
 */
public abstract class ActivityHomeBinding extends ViewOnlyBinding {
  public final Toolbar toolbarMain;
  public final ViewPager viewPager;
  public final BottomNavigationView homeNavigation;
  /**
   * mask is typed as plain View, so any view class in the layout fits this field.
   */
  public final View mask;
  /**
   * Three fields are FloatingActionButton, at indexes 5, 7 and 8, with the FloatingActionsMenu at
   * 6 between them; same-type parameters swapped in the constructor would compile yet cross views.
   */
  public final FloatingActionButton fabHome;
  public final FloatingActionsMenu fabTimelineMenu;
  public final FloatingActionButton fabTimelinePhoto;
  public final FloatingActionButton fabTimelineArticle;

  /**
   * Parameter order matches the Impl's indexes 1 to 8.
   */
  protected ActivityHomeBinding(Object bindingComponent, View root, Toolbar toolbarMain, ViewPager viewPager, BottomNavigationView homeNavigation, View mask, FloatingActionButton fabHome, FloatingActionsMenu fabTimelineMenu, FloatingActionButton fabTimelinePhoto, FloatingActionButton fabTimelineArticle) {
    super(bindingComponent, root, 0);
    this.toolbarMain = toolbarMain;
    this.viewPager = viewPager;
    this.homeNavigation = homeNavigation;
    this.mask = mask;
    this.fabHome = fabHome;
    this.fabTimelineMenu = fabTimelineMenu;
    this.fabTimelinePhoto = fabTimelinePhoto;
    this.fabTimelineArticle = fabTimelineArticle;
  }
}
