package com.torravio.jpamapper.model;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

/** Primary key of Entity: the table name, and the entity name and package generated for it. */
@Data
@Embeddable
public class EntityKey implements Serializable
{

    private static final long serialVersionUID = 2L;

    private String tname;

    private String entity;

    private String pac;

}
