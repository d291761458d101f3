package com.syrevan.BliveFitness.library;

/** A dynamic filter type: backed by a table of options, or (tableName "null") a free value in filterResult. */
public class TipoFiltros {

	public int idTiposFiltro;
	public String descricao;
	/**
	 * This is compared to the string "null", not to a null reference.
	 */
	public String tableName;
	public String widgetTypeTag;
	public boolean active = false;
	/**
	 * "" means no value. A type stays inactive until it is touched in the filter dialog.
	 */
	public String filterResult = "";

	public TipoFiltros(int idTiposFiltro, String descricao, String tableName, String widgetTypeTag) {
		this.idTiposFiltro = idTiposFiltro;
		this.descricao = descricao;
		this.tableName = tableName;
		this.widgetTypeTag = widgetTypeTag;
	}
}
