-- Tables of the tests, on the Oracle stand-in, beside stubs/example.sql.

create table tventcliente (
  id number(8) not null,
  nombre varchar2(40) not null,
  saldo number(12,2),
  codigo number(10),
  alta date,
  versioncontrol number(10) not null,
  constraint pk_tventcliente primary key (id)
);
comment on column tventcliente.nombre is 'Nombre del cliente';

create table tventpedido (
  cliente number(8) not null,
  numero number(6) not null,
  importe number(12,2),
  constraint pk_tventpedido primary key (cliente, numero),
  constraint fk_pedido_cliente foreign key (cliente) references tventcliente (id)
);

create view tventsaldo as select cliente, importe saldo from tventpedido;

create table tfactserie (id char(2) not null, constraint pk_tfactserie primary key (id));

create table tfactfactura (
  id number(8) not null,
  cliente number(8) not null,
  serie char(2),
  total number(12,2),
  constraint pk_tfactfactura primary key (id),
  constraint fk_factura_cliente foreign key (cliente) references tventcliente (id),
  constraint fk_factura_serie foreign key (serie) references tfactserie (id)
);

create table terrsinclave (id number(8));
create table terrsinfila (id number(8) not null, constraint pk_terrsinfila primary key (id));
create table terrbinario (id number(8) not null, dato raw(16), constraint pk_terrbinario primary key (id));

insert into entity (tname, entity, pac, project, optimisticlocking, createreferences, javaextends, javaimplements)
values ('TVENTCLIENTE', 'Cliente', 'vent', 'ventas', '1', '0', 'Base', 'Marca');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences, history, javaextends)
values ('TVENTPEDIDO', 'Pedido', 'vent', 'ventas', '0', '0', '1', 'Base');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TVENTSALDO', 'Saldo', 'vent', 'ventas', '0', '0');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('VVENTRESUMEN', 'Resumen', 'vent', 'ventas', '0', '0');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TFACTFACTURA', 'Factura', 'fact', 'facturas', '0', '1');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TERRSINCLAVE', 'Sinclave', 'erro', 'errores', '0', '0');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TERRAUSENTE', 'Ausente', 'erro', 'errores', '0', '0');
insert into entity (tname, entity, pac, project, optimisticlocking, createreferences)
values ('TERRBINARIO', 'Binario', 'erro', 'errores', '0', '0');

insert into ffields (fk, field) values ('FK_FACTURA_CLIENTE', 'cliente');
insert into ffields (fk, field) values ('FK_FACTURA_CLIENTE', 'titular');
insert into ffields (fk, field) values ('FK_FACTURA_SERIE', 'serie');
insert into tcampos (fk, detail, refe, make) values ('FK_FACTURA_CLIENTE', 'facturas', 'TFACTFACTURA', '1');
insert into tcampos (fk, detail, refe, make) values ('FK_PEDIDO_CLIENTE', 'pedidos', 'TVENTPEDIDO', '0');

insert into tcamposconsultablesid values ('VVENTRESUMEN', 'CLIENTE', 'NUMBER', 8, 0, '1', 1);
insert into tcamposconsultablesid values ('VVENTRESUMEN', 'TOTAL', 'NUMBER', 12, 2, '0', 0);
insert into tcamposconsultablesid values ('VVENTRESUMEN', 'NUMERO', 'NUMBER', 6, 0, '1', 0);
insert into tcamposconsultablesid values ('TVENTSALDO', 'CLIENTE', 'NUMBER', 8, 0, '1', 1);
