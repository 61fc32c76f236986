/*
 * Shows the store's category names and, once one is picked, that category's books in the book
 * views inherited from BookListFragment. While attached, it registers with StartPageActivity so
 * the activity can call closeCategory, which returns true when it handled Back by going from the
 * books to the categories. categoryPath and categoryModel are both set while a category is open;
 * both null means the category list is on screen. The reload button and paging go to the open
 * category's model, or reload the category tree when none is open.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.mvc.model.CategoryModel;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's categories; a picked category shows its books like a book list, and Back returns to
 * the categories.
 */
public class CategoriesListFragment extends BookListFragment implements CategoryTreeModel.CategoryTreeListener,
        CategoryModel.CategoryModelListener {

    private CategoryTreeModel categoryTreeModel;
    private final List<Category> categories = new ArrayList<Category>();
    private ArrayAdapter<String> categoriesAdapter;
    private ListView categoriesLv;
    /**
     * Non-null exactly while a category's books are shown; openCategory sets it and closeCategory
     * clears it.
     */
    private String categoryPath;
    private CategoryModel categoryModel;

    public static CategoriesListFragment newInstance() {
        return new CategoriesListFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof StartPageActivity) {
            ((StartPageActivity) activity).setCategoriesListFragment(this);
        }
    }

    @Override
    public void onDetach() {
        if (getActivity() instanceof StartPageActivity) {
            ((StartPageActivity) getActivity()).setCategoriesListFragment(null);
        }
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories_list, container, false);
        bindBookViews(v);
        categoriesLv = (ListView) v.findViewById(R.id.lv_categories);
        // onCategoriesChanged fills this adapter with names in the same order as categories, so a
        // click position indexes both.
        categoriesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        categoriesLv.setAdapter(categoriesAdapter);
        categoriesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openCategory(categories.get(position).getPath());
            }
        });
        categoryTreeModel = ModelsFactory.getCategoryTreeModel();
        categoryTreeModel.addListener(this);
        // The current tree state is shown first. A load starts only when nothing is held yet, and
        // loadCategories itself skips a load that is already running.
        onCategoriesChanged(categoryTreeModel.getModelState());
        if (categoryTreeModel.getModelState().getCategories().isEmpty()) {
            categoryTreeModel.loadCategories();
        }
        // The new view starts on the category list.
        showCategories();
        return v;
    }

    @Override
    public void onDestroyView() {
        // categoryTreeModel is always set by onCreateView before this runs.
        categoryTreeModel.removeListener(this);
        if (categoryModel != null) {
            categoryModel.removeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onCategoriesChanged(CategoryTreeModel.ModelState state) {
        categories.clear();
        categories.addAll(state.getCategories());
        categoriesAdapter.clear();
        for (Category category : categories) {
            categoriesAdapter.add(category.getName());
        }
        // While a category is open, the book views belong to it and the tree state is not shown
        // there.
        if (categoryPath == null) {
            // Here the book views only carry the tree's progress or error: items are empty, and
            // visible is categories.isEmpty(), so they appear only while no names are listed.
            showBooks(new ArrayList<ItemShort>(), state.getState() == CategoryTreeModel.ModelState.State.LOADING, state.getException(), categories.isEmpty());
        }
    }

    private void openCategory(String path) {
        categoryPath = path;
        // The model comes from ModelsFactory keyed by path; closeCategory removes it there again.
        categoryModel = ModelsFactory.getCategoryModel(path);
        categoryModel.addListener(this);
        categoriesLv.setVisibility(View.GONE);
        setBooksVisible(true);
        // The model's current state is shown first. The first pack is requested only when the
        // model holds no items yet.
        onModelStateChanged(categoryModel.getModelState());
        if (categoryModel.getModelState().getItems().isEmpty()) {
            categoryModel.loadNextPack();
        }
    }

    /**
     * Returns false when no category is open.
     */
    public boolean closeCategory() {
        if (categoryPath == null) {
            return false;
        }
        // Unsubscribing comes before removing the model from the factory, so the dropped model no
        // longer reaches this fragment.
        categoryModel.removeListener(this);
        ModelsFactory.removeCategoryModel(categoryPath);
        categoryModel = null;
        categoryPath = null;
        showCategories();
        return true;
    }

    private void showCategories() {
        setBooksVisible(false);
        categoriesLv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onModelStateChanged(CategoryModel.ModelState state) {
        showBooks(state.getItems(), state.getState() == CategoryModel.ModelState.State.LOADING, state.getException(), true);
    }

    @Override
    public void loadNextPackIfNotLoaded() {
        // With no category open, the retry button reloads the category tree instead.
        if (categoryModel != null) {
            categoryModel.loadNextPack();
        } else {
            categoryTreeModel.loadCategories();
        }
    }
}
